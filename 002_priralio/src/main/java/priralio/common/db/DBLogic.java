/*
 * Gives one messaging module (types 0 to 5) its table names, its SQL loaded from a per-module,
 * per-vendor XML file, and its prepared and callable statements on top of PreparedDB. The
 * constructor calls initialize for the connection settings and error map, setTable for names and
 * flags, and makeQuery, which keeps the raw queries in mHtOriginalQuerys and empties the inherited
 * mHtQuerys. initializeStatement then reconnects and refills mHtQuerys: buildQuerys substitutes
 * table names into #TNAME#-style markers, and rebuildQuerysForLog adds per-month log queries. The
 * createXxxTable methods go through createTable, which creates a missing table with its indexes or
 * aligns an existing one through SchemaManager.
 */
package priralio.common.db;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.MMSMODBField;
import priralio.common.db.field.PIDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.common.util.QueryMaker;
import priralio.common.util.SchemaManager;
import priralio.mmsplus.api.MMSPlus;
import priralio.urlplus.api.UrlPlus;

import bririvio.sql.CreateParser;
import bririvio.sql.FieldInfo;
import bririvio.sql.PreparedDB;
import bririvio.sql.PreparedInsertParser;
import bririvio.sql.SqlParser;
import bririvio.sql.error.DBErrorCode;
import bririvio.sql.error.DBErrorCodeMap;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

/**
 * DB 사용을 위한 Util
 * 
 */
public class DBLogic extends PreparedDB {

	/**
	 * Both codes are negative, so checkTable's callers can tell them apart from a row count, which
	 * is never below zero.
	 */
	final int ERROR_NOT_EXIST_TABLE = -1;
	final int ERROR_UNKNOWN = -100;
	
	/**
	 * Null until setPath runs; makeQuery calls setPath only while both this and mSchemaType are
	 * null, so the directory and suffix are worked out once per object.
	 */
	String mConfPath = null;
	String mSchemaType = null;

	protected DBErrorCodeMap mDBErrorCodeMap = null;
	protected SchemaManager mSchemaManager = null;

	/**
	 * The default 6 matches no branch in setTable, setVariableForModule or the field switches, so
	 * an object made with the no-argument constructor keeps null table names until setTable is
	 * called.
	 */
	public int mModuleType = 6;
	public String mModuleName = "";
	public boolean mIsUseServiceMT = false;
	public boolean mIsUseServiceMO = false;
	
	/**
	 * True only when the module's log interval is "month"; log tables are then named per month by
	 * getLogTableName, and insert queries get per-month ids.
	 */
	public boolean mIsDivideLogTable = false;
	public boolean mIsUsingLogTable = false;
	public boolean mIsUsingStatsTable = false;
	public boolean mIsUsingTemplateTable = false;
	
	public String mSendTableName = null;
	public String mLogTableName = null;
	public String mSpamTableName = null;
	public String mStatsTableName = null;
	public String mTemplateTableName = null;
	protected String mMoTableName = "";
	protected String mMoMapTableName = "";
	protected String mWatchDogTableName = "";
	protected String mWatchDogFlag = "";
	
	/**
	 * These four column names are filled by setVariableForModule after the statements are built
	 * and are then used as keys into caller parameter maps.
	 */
	public String mPKName = "";
	public String mSendDateName = "";
	public String mResultTimeName = "";
	public String mDate14Name = "";

	public String[] mQueryList = new String[] {
	};

	String mXml_file = null;
	
	/**
	 * The lastModified value of the XML file at the last successful load; makeQuery skips
	 * reloading while the file's timestamp still equals it.
	 */
	long mLastReloadQueryTime = 0;
	
	// 원본 query 저장(before replace)
	public Hashtable<String, String> mHtOriginalQuerys = new Hashtable<String, String>();

	/**
	 * construct
	 * 
	 */
	public DBLogic() {
		// Only the connection settings and error map are set up here; module type, table names and
		// queries are left for setTable and makeQuery.
		this.initialize();
	}

	/**
	 * construct
	 * 
	 * @param module_type
	 */
	public DBLogic(int module_type) {
		this.initialize();
		setTable(module_type);
		// Registered before makeQuery so the base class already has this id marked when the XML is
		// read.
		addQueryIdIntoSkipQueryIDs("auto_increment", "INCLUDE");
		// A failed load is only logged, so the object is still built, but with no queries in
		// mHtOriginalQuerys.
		if(makeQuery() == false)
		{
			Log.getLogx("sys").error("[CD-3002]DBLogic construct fail");
		}
	}

	/**
	 * <p>
	 * Initialize object
	 * <p>
	 * Initialize DBErrorCodeMap and SchemaManager.
	 */
	private void initialize() {
		// The connection settings must be in place before any createConnection call made later by
		// initializeStatement.
		setDBInfo(ConfigInfo.DB_DRIVER, ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS);
		mDBErrorCodeMap = new DBErrorCodeMap(ConfigInfo.DB_VENDOR_NAME);
		String filename = ConfigInfo.HOME_DIR + "/conf/db-errorcode.map";
		// The vendor error map is reloaded only when the map file exists; otherwise it stays as
		// the constructor built it from the vendor name.
		if (Filex.isFile(filename)) {
			if (mDBErrorCodeMap.reload(filename) != 0) {
				Log.getLogx("sys").error("[CD-3002]can't load db error code map. err=[{}]", filename);
			}
		}
		// SchemaManager gets the same file path, whether or not the file was found.
		mSchemaManager = new SchemaManager(ConfigInfo.DB_DRIVER, filename);
	}
	
	private void setPath()
	{
		// Watchdog mode overrides any configured schema type. For example, SCHEMA_TYPE "x" gives a
		// "/x" subdirectory and a "-x" file suffix, and an empty SCHEMA_TYPE gives neither.
		if (ConfigInfo.IS_AGENT_USE_WATCHDOG == true)
		{
			mConfPath = File.separator + "watchdog";
			mSchemaType = "-watchdog";
		}
		else
		{
			mConfPath =  (ConfigInfo.SCHEMA_TYPE.length() != 0)?(File.separator + ConfigInfo.SCHEMA_TYPE):"";
			mSchemaType =  (ConfigInfo.SCHEMA_TYPE.length() != 0)?("-" + ConfigInfo.SCHEMA_TYPE):"";
		}
	}
	
	/**
	 * Maps the module type onto configured table names and flags. Types 1 and 3 share the MMS
	 * tables, and only SMS gets an MO map table. Fields set for an earlier type are not reset when
	 * the type changes.
	 */
	public void setTable(int module_type) {
		mModuleType = module_type;
		mModuleName = ModuleDef.convertTypeToName(mModuleType);
		
		if (mModuleType == 0) { // SMS
			mSendTableName = ConfigInfo.SMS_TABLE_SEND;
			mLogTableName = ConfigInfo.SMS_TABLE_LOG;
			mSpamTableName = ConfigInfo.SMS_TABLE_SPAM;
			mMoTableName = ConfigInfo.SMSMO_TABLE_RECV;
			mMoMapTableName = ConfigInfo.SMSMO_TABLE_RECVMAP;
			// A log table is used unless the interval is "unuse", and it is split by month only
			// for "month"; any other value gives one undivided log table.
			mIsUsingLogTable = !ConfigInfo.SMS_LOG_INTERVAL.equals("unuse");
			mIsDivideLogTable = (ConfigInfo.SMS_LOG_INTERVAL.equals("month"))?true:false;
			mIsUseServiceMT = ConfigInfo.IS_AGENT_USE_SMS;
			mIsUseServiceMO = ConfigInfo.IS_AGENT_USE_SMSMO;
		} else if (mModuleType == 1 || mModuleType == 3) { // MMS, MMS MO
			mSendTableName = ConfigInfo.MMS_TABLE_SEND;
			mLogTableName = ConfigInfo.MMS_TABLE_LOG;
			mSpamTableName = ConfigInfo.MMS_TABLE_SPAM;
			mMoTableName = ConfigInfo.MMSMO_TABLE_RECV;
			mIsUsingLogTable = !ConfigInfo.MMS_LOG_INTERVAL.equals("unuse");
			mIsDivideLogTable = (ConfigInfo.MMS_LOG_INTERVAL.equals("month"))?true:false;
			mIsUseServiceMT = ConfigInfo.IS_AGENT_USE_MMS;
			mIsUseServiceMO = ConfigInfo.IS_AGENT_USE_MMSMO;
		} else if (mModuleType == 2) { // PI
			mSendTableName = ConfigInfo.PI_TABLE_SEND;
			mIsUsingLogTable = false;
			mIsDivideLogTable = false;
			mIsUseServiceMT = ConfigInfo.IS_AGENT_USE_PI;
			mIsUseServiceMO = false;
		} else if (mModuleType == 4) { // URLPLUS
			mSendTableName = ConfigInfo.URLPLUS_TABLE_SEND;
			mLogTableName = ConfigInfo.URLPLUS_TABLE_LOG;
			mStatsTableName = ConfigInfo.URLPLUS_TABLE_STATS;
			mIsUsingLogTable = !ConfigInfo.URLPLUS_LOG_INTERVAL.equals("unuse");
			mIsDivideLogTable = (ConfigInfo.URLPLUS_LOG_INTERVAL.equals("month"))?true:false;
			mIsUseServiceMT = ConfigInfo.IS_AGENT_USE_URLPLUS;
			mIsUsingStatsTable = ConfigInfo.IS_URLPLUS_USE_STATS;
			mIsUseServiceMO = false;
		} else if (mModuleType == 5) { // MMSPLUS
			mSendTableName = ConfigInfo.MMSPLUS_TABLE_SEND;
			mLogTableName = ConfigInfo.MMSPLUS_TABLE_LOG;
			mTemplateTableName = ConfigInfo.MMSPLUS_TABLE_TEMPLATE;
			mIsUsingLogTable = !ConfigInfo.MMSPLUS_LOG_INTERVAL.equals("unuse");
			mIsDivideLogTable = (ConfigInfo.MMSPLUS_LOG_INTERVAL.equals("month"))?true:false;
			mIsUseServiceMT = ConfigInfo.IS_AGENT_USE_MMSPLUS;
			mIsUsingTemplateTable = true;
			mIsUseServiceMO = false;
		}
		
		mWatchDogTableName = ConfigInfo.WATCHDOG_TABLE_NAME;
		// The flag is wrapped in single quotes here so it can be substituted directly as an SQL
		// literal for #DUPFLAG#.
		mWatchDogFlag = "'" + ConfigInfo.WATCHDOG_FLAG + "'";
	}
	
	/**
	 * Loads the module's SQL file and fills mHtOriginalQuerys. It returns true without reloading
	 * when the file's modification time has not changed since the last load.
	 */
	public boolean makeQuery() {
		
		if(mConfPath == null && mSchemaType == null) {
			setPath();
		}
		
		try {
			String dbname = ConfigInfo.DB_VENDOR_NAME.toLowerCase();
			// The path has the form HOME_DIR/conf/<module><schema dir>/sql-<module>-<lower-case
			// vendor><schema suffix>.xml.
			mXml_file = ConfigInfo.HOME_DIR + File.separator
					+ "conf" + File.separator 
					+ mModuleName + mConfPath + File.separator + "sql-" + mModuleName + "-" + dbname + mSchemaType + ".xml";
					
			Log.getLogx("sys").info("load query path = [" + mXml_file+"]");
			File file = new File(mXml_file);
			
			long modified_time = file.lastModified();
			if(mLastReloadQueryTime == modified_time) {
				return true;
			}
			
			// reloadQuery puts the raw queries into mHtQuerys and the procedures into
			// mHtProcedures, and the clone below reads them from there.
			this.reloadQuery(mXml_file);
			
			// QueryMaker rewrites the loaded queries except in watchdog mode and for URLPLUS (type
			// 4). A negative result returns before the timestamp is stored, so the next call
			// retries the whole load.
			if ((ConfigInfo.IS_AGENT_USE_WATCHDOG == false)
						&& (mModuleType != 4)) {
				QueryMaker mQueryMaker = new QueryMaker(mHtQuerys, mHtProcedures);
				int n_res = mQueryMaker.remake();
				if (n_res < 0) {
					Log.getLogx("sys").error("[CD-3002]can't remake query. err=[{}]", mQueryMaker.getErrMsg());
					return false;
				}
			}
			
			// mHtQuerys is emptied after the copy; buildQuerys and rebuildQuerysForLog refill it
			// with substituted queries during initializeStatement.
			mHtOriginalQuerys = (Hashtable<String, String>) mHtQuerys.clone();
			mHtQuerys.clear();

			// The timestamp is stored only on success; the exception path below leaves it
			// unchanged so a later call loads again.
			mLastReloadQueryTime = modified_time;
			Log.getLogx("sys").info("load querys is done.");

		} catch (Exception e) {
			e.printStackTrace();
			Log.getLogx("sys").error("[CD-3002]can't load querys. file=[{}] err=[{}]", mXml_file, e.getMessage());
			return false;
		}
		
		return true;
	}

	/**
	 * <p>
	 * Create DB connection and set AutoCommit option
	 * 
	 */
	public boolean createConnection() {
		// Every new connection is switched to auto-commit; the batch overload of
		// initializeStatement turns it off afterwards for batch use.
		if (super.createConnection() == false)
			return false;
		this.setAutoCommit(true);
		return true;
	}

	/**
	 * Get DBErrorCode correspond to DB error code.
	 * 
	 * @return DBErrorCode
	 */
	public DBErrorCode getDBErrorCode() {
		// Maps the vendor code of the last failure to a DBErrorCode; checkTable relies on the code
		// "F0005" from this mapping to detect a missing table.
		return mDBErrorCodeMap.getDBErrorCode(this.getErrCode());
	}

	/**
	 * 
	 * @return 1:success, -1:fail
	 */
	public int initializeStatement(boolean set_reconnetion, boolean is_batch, ArrayList<String> query_list) {
		// Runs the full initialization first; only when batching is requested with a list does it
		// switch off auto-commit and prepare the batch statements for those query ids.
		int result = this.initializeStatement(set_reconnetion);
		if (is_batch == true && (query_list != null)) {
			this.setAutoCommit(false);
			this.createPstmtBatch(query_list);
		}
		return result;
	}

	/**
	 * Works out the key, send-date, result-time and expiry column names. When a query id has
	 * parameters, it takes the name at a fixed position in that id's parameter list; otherwise it
	 * uses the module's field constants. For example, if select_data_to_move lists the key column
	 * then the date column, those become mPKName and mSendDateName.
	 */
	void setVariableForModule() {
		switch (mModuleType) {
		case 0: // SMS
			mPKName = (mHtVariables.get("select_data_to_move")==null)?SMSDBField.TR_NUM:((FieldInfo) ((ArrayList) mHtParams.get("select_data_to_move")).get(0)).getName();
			mSendDateName = (mHtVariables.get("select_data_to_move")==null)?SMSDBField.TR_SENDDATE:((FieldInfo) ((ArrayList) mHtParams.get("select_data_to_move")).get(1)).getName();
			mResultTimeName = (mHtVariables.get("update_result")==null)?SMSDBField.TR_RSLTDATE:((FieldInfo) ((ArrayList) mHtParams.get("update_result")).get(1)).getName();
			mDate14Name = (mHtVariables.get("select_data_to_expire")==null)?"DATE14":((FieldInfo) ((ArrayList) mHtParams.get("select_data_to_expire")).get(0)).getName();
			break;
		case 1: // MMS
		case 3: // MMS MO
			mPKName = (mHtVariables.get("select_data_to_move")==null)?MMSDBField.MSGKEY:((FieldInfo) ((ArrayList) mHtParams.get("select_data_to_move")).get(0)).getName();
			mSendDateName = (mHtVariables.get("select_data_to_move")==null)?MMSDBField.REQDATE:((FieldInfo) ((ArrayList) mHtParams.get("select_data_to_move")).get(1)).getName();
			mResultTimeName = (mHtVariables.get("update_result")==null)?MMSDBField.REPORTDATE:((FieldInfo) ((ArrayList) mHtParams.get("update_result")).get(1)).getName();
			mDate14Name = (mHtVariables.get("select_data_to_expire")==null)?"DATE14":((FieldInfo) ((ArrayList) mHtParams.get("select_data_to_expire")).get(0)).getName();
			break;
		case 2: // PI
			mPKName = (mHtVariables.get("select_data_to_expire")==null)?PIDBField.TR_NUM:((FieldInfo) ((ArrayList) mHtParams.get("select_data_to_expire")).get(0)).getName();
			// PI reads the result time from position 2 of update_result, not position 1, and
			// leaves mSendDateName unchanged, since it has no send-date column.
			mResultTimeName = (mHtVariables.get("update_result")==null)?PIDBField.TR_RSLTDATE:((FieldInfo) ((ArrayList) mHtParams.get("update_result")).get(2)).getName();
			mDate14Name = (mHtVariables.get("select_data_to_expire")==null)?"DATE14":((FieldInfo) ((ArrayList) mHtParams.get("select_data_to_expire")).get(0)).getName();
			break;
		// URLPLUS and MMSPLUS always use fixed constants, whatever the parameter definitions are.
		case 4: // URLPLUS
			mPKName = UrlPlus.CLI_KEY;
			mSendDateName = UrlPlus.DT_CLI;
			mResultTimeName = UrlPlus.DT_RSLT;
			mDate14Name = "DATE14";
			break;
		case 5: // MMSPLUS
			mPKName = MMSPlus.CLI_KEY;
			mSendDateName = MMSPlus.REQ_DT;
			mResultTimeName = MMSPlus.GW_RES_DT;
			mDate14Name = "DATE14";
			break;	
		}
	}

	/**
	 * <P>
	 * 
	 * make db resources
	 * 
	 * <P>
	 * 
	 * @return 1:success, -1:fail
	 */
	public int initializeStatement(boolean set_reconnetion) {
		// Rebuilds all DB resources in a fixed order and returns -1 at the first step that fails.
		// Statements and the connection are always dropped first, followed by a 5-second pause,
		// including on the first call.
		this.clearAllStatements();
		this.close();
		
		Util.sleep(5000);
		
		if (this.createConnection() == false) {
			// The reconnection status is set only for connection, prepared-statement and
			// callable-statement failures, and only when the caller asks for it.
			if (set_reconnetion == true) {
				ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_DB_CONNECTION_FAIL");
			}
			Log.getLogx("sys").error("[CD-1001]can't connect to DB. err=[{}]", this.getErrMsg());
			return -1;
		}
		// Parameter definitions must exist before the statements are built, because
		// rebuildQuerysForLog and registerPreparedQueryForUpdate copy entries out of mHtVariables.
		if (this.makeParameters() < 0) {
			Log.getLogx("sys").error("[CD-1002]can't makParameter. E=[{}]", this.getErrMsg());
			return -1;
		}
		// This calls the override below, so mHtQuerys is rebuilt with substituted table names
		// before the base class prepares anything.
		if (this.makePreparedStatements() < 0) {
			if (set_reconnetion == true) {
				ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_DB_PREPARED_STATEMENTS_FAIL");
			}
			Log.getLogx("sys").error("[CD-1002]can't makePreparedStatements. E=[{}]", this.getErrMsg());
			return -1;
		}
		// The log queries are added after the ordinary statements, so they register their own
		// prepared statements without being overwritten by buildQuerys.
		if (this.rebuildQuerysForLog() == false) {
			Log.getLogx("sys").error("[CD-1002]can't rebuildQuerysForLog. E=[{}]", this.getErrMsg());
			return -1;
		}
		if (this.makeCallableStatements() < 0) {
			if (set_reconnetion == true) {
				ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_DB_CALLABLE_STATEMENTS_FAIL");
			}
			Log.getLogx("sys").error("[CD-1002]can't makeCallableStatements. E=[{}]", this.getErrMsg());
			return -1;
		}
		// Runs last, because it reads the parameter maps filled by the steps above.
		setVariableForModule();
		
		// The auto-increment reset runs only when the vendor name is exactly "Mysql" and the reset
		// option is on.
		if ("Mysql".equals(ConfigInfo.DB_VENDOR_NAME)) {
			if(ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET == true) {
				if (setAutoIncrement() < 0) {
					Log.getLogx("sys").error("[CD-1002]can't setAutoIncrement. E=[{}]", this.getErrMsg());
					return -1;
				}
			}
		}
		Log.getLogx("sys").debug("db resources is ready");
		return 1;
	}

	/**
	 * <P>
	 * 
	 * remove all callable statements
	 * 
	 * <P>
	 * 
	 * @return true:success, false:fail
	 */
	public boolean clearAllCallableStatements() {
		// Closes and removes every callable statement. Removing entries while going through
		// Hashtable.keys() is allowed, because that Enumeration is not fail-fast. It always
		// returns true.
		Enumeration<String> keys = null;
		String key = null;
		CallableStatement cstmt = null;
		keys = mHtCstmt.keys();
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			cstmt = mHtCstmt.get(key);
			this.close(cstmt);
			mHtCstmt.remove(key);
		}
		return true;
	}

	/**
	 * <P>
	 * 
	 * remove all prepared statements
	 * 
	 * <P>
	 * 
	 * @return true:success, false:fail
	 */
	public boolean clearAllPreparedStatements() {
		// Same close-and-remove pass as above, over the prepared statements.
		Enumeration<String> keys = null;
		String key = null;
		PreparedStatement pstmt = null;
		keys = mHtPstmt.keys();
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			pstmt = mHtPstmt.get(key);
			this.close(pstmt);
			mHtPstmt.remove(key);
		}
		return true;
	}

	/**
	 * <P>
	 * 
	 * remove all parameters
	 * 
	 * <P>
	 * 
	 * @return true:success, false:fail
	 */
	public boolean clearAllParameters() {
		// Empties only mHtVariables; mHtParams keeps its entries until it is overwritten.
		Enumeration<String> keys = null;
		String key = null;
		keys = mHtVariables.keys();
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			mHtVariables.remove(key);
		}
		return true;
	}

	/**
	 * Runs the three clears in order and stops at the first one that returns false. All three
	 * currently return true, so this does too.
	 */
	public boolean clearAllStatements() {
		if (this.clearAllCallableStatements() == false)
			return false;
		if (this.clearAllPreparedStatements() == false)
			return false;
		if (this.clearAllParameters() == false)
			return false;
		return true;
	}

	/**
	 * <P>
	 * Check DB connection. Get Execute periodically to insure DB connection.
	 * <P>
	 * 
	 * @return true:connect success, false:connection fail
	 */
	public boolean checkConnection() {
		// The connection counts as healthy only when the "gettime" query returns exactly one row;
		// a null result counts as zero rows and fails the check.
		String id = "gettime";

		try {
			int cnt = 0;
			List<HashMap<String, String>> list = null;
			list = this.select(this.getQuery(id));
			if (list != null) {
				cnt = list.size();
			}
			if (cnt != 1) {
				Log.getLogx("sys").error("[CD-1003]gettime count=[{}] err=[{}]", cnt, this.getErrMsg());
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.getLogx("sys").error("[CD-1004]exception!! check nohup log err=[{}]", e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Runs a prepared select by query id. Any exception is logged and turned into null, the same
	 * value the single-argument select uses for a failed query.
	 */
	public List<HashMap<String, String>> select(String query_id, Map<String, String> params) {
		try {
			return this.selectPstmt(query_id, params);
		} catch (Exception e) {
			e.printStackTrace();
			Log.getLogx("sys").error("[CD-1100]exception!! check nohup log err=[{}]", e.getMessage());
			return null;
		}
	}

	/**
	 * @후작업 - Field Value 값 변환 입니다.
	 */
	public Map<String, String> convertParameters(String query_id, Map<String, String> params) {
		// Returns the given map unchanged and does not use query_id.
		return params;
	}

	/**
	 * Runs the id as a prepared statement when mHtQuerys has it, otherwise as a procedure when
	 * mHtProcedures has it, and returns -1 when it is in neither. An exception returns -2, so
	 * callers can tell it apart from an SQL failure.
	 */
	public int update(String query_id, Map<String, String> params) {
		try {
			boolean b_error = false;

			long current_time = System.currentTimeMillis();
			String query = mHtQuerys.get(query_id);
			String procedure = mHtProcedures.get(query_id);
			int n_res = -1;
			if (query != null) {
				n_res = this.executePstmtUpdate(query_id, params);
			} else if (procedure != null) {
				n_res = this.executeCstmtUpdate(query_id, params);
			}
			// For procedures, every out parameter is collected for the log. A non-"0" ERR_NUM
			// counts as an error. Otherwise any result of 0 or less is raised to 1; for example, a
			// procedure that reports 0 rows with ERR_NUM "0" returns 1.
			if (procedure != null) {
				StringBuffer sb = new StringBuffer();
				ArrayList<FieldInfo> variables = mHtParams.get(query_id);
				for (int i = 0; i < variables.size(); i++) {
					FieldInfo variable = variables.get(i);
					if (variable.getIO().equals("out")) {
						sb.append(String.format("Out Parameter : Name = [%s] Value = [%s]\r\n", variable.getName(), mHtProceduresOutParams.get(variable.getName())));
						if (variable.getName().equals("ERR_NUM") && !mHtProceduresOutParams.get(variable.getName()).equals("0")) {
							b_error = true;
						}
					}
				}
				if (b_error) {
					Log.getLogx("sys").error("[CD-1003][{}]procedure error = [{}]", query_id, sb.toString());
				} else {
					if (n_res <= 0)
						n_res = 1;
				}
			}
			// Failures are logged at debug level only, with the time from current_time to the base
			// class's running time.
			if (n_res < 0) {
				Log.getLogx("sys").debug("sql fail. qeury_id = [{}] query=[{}], procedure=[{}], param=[{}], err=[{}] ,time=[{}]", query_id, query, procedure, params, this.getErrMsg(), this.getRunningTime()
						- current_time);
			}
			return n_res;
		} catch (Exception e) {
			e.printStackTrace();
			Log.getLogx("sys").error("[CD-1100]exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}
	
	/**
	 * When there is no log-table DDL, the send-table DDL is used, so the log table gets the same
	 * columns as the send table.
	 */
	protected String getQueryIDForCreatingLogTable()
	{
		String query_id = "create_log_table";

		if(mHtOriginalQuerys.containsKey(query_id) == false) {
			query_id = "create_send_table";
		}
		
		return query_id;
	}
	
	protected String getLogTableName(String yyyyMM)
	{
		// With monthly division, the month is appended after an underscore, as in LOG_<yyyyMM> for
		// a base name LOG; otherwise the argument is ignored and may be null.
		if(mIsDivideLogTable) {
			return mLogTableName + "_" + yyyyMM;
		} else {
			return mLogTableName;
		}
	}
	
	protected String getCheckTableQuery(String tname)
	{
		String query = null;
		// Table checks use the try_select_one_row query with #TNAME# filled in, so its result is
		// the row count of that probe.
		query = mHtOriginalQuerys.get("try_select_one_row");
		query = query.replaceAll("#TNAME#", tname);

		return query;
	}
	
	/**
	 * Returns the probe's row count when the table exists, ERROR_NOT_EXIST_TABLE when the mapped
	 * error code is "F0005", and ERROR_UNKNOWN for any other failure.
	 */
	public int checkTable(String tname)
	{
		List<HashMap<String, String>> list = null;
		list = this.select(getCheckTableQuery(tname));
		DBErrorCode error_code = null;
		if (list == null) {
			error_code = this.getDBErrorCode();
			Log.getLogx("sys").debug(error_code.toString());
			if("F0005".equals(error_code.getErrorCode())) {
				Log.getLogx("sys").warn("table=[{}] doesn't exist", tname);
				return ERROR_NOT_EXIST_TABLE;
			} else {
				Log.getLogx("sys").error("[CD-1003]can't count table. ecode=[{}] err=[{}] der=[{}]", this.getErrCode(), this.getErrMsg(), error_code);
				return ERROR_UNKNOWN;
			}
		}
		return list.size();
	}
	
	public int alterTable(String tname, String create_table_id) {
		String create_table_qurey = mHtOriginalQuerys.get(create_table_id);
		// normalize line endings before the schema comparison
		create_table_qurey = create_table_qurey.replaceAll("\r\n", "\n"); 
		

		// SchemaManager compares the normalized DDL against the live table through this
		// connection. On success, the field schema parsed from the stored DDL is recorded in
		// mHtTableProperties under the table name.
		int n_res = mSchemaManager.alterTable(this, tname, create_table_qurey, getCheckTableQuery(tname));
		if (n_res < 0) {
			Log.getLogx("sys").error("[CD-1003]can't alter table. n_res=[{}] err=[{}]", String.valueOf(n_res), this.getErrMsg());
		} else {
			CreateParser cparser = new CreateParser();
			if(cparser.parse(mHtOriginalQuerys.get(create_table_id)) >= 0) {
				mHtTableProperties.put(tname, cparser.getTableFieldSchema());
			}
			Log.getLogx("sys").info("alter table is completed -[" + tname + "]");
		}
		return n_res;
	}
	
	/**
	 * An existing table (a count of 0 or more) is passed to alterTable, and its result is
	 * returned. An unknown check error returns -1. A missing table is created from the DDL with
	 * #TNAME# filled in, then indexed.
	 */
	public int createTable(String tname, String create_table_id, String create_index_id)
	{
		int n_res = this.checkTable(tname);

		
		if (n_res >= 0) {
			return alterTable(tname, create_table_id);
		}
		
		if(n_res == ERROR_UNKNOWN) {
			return -1;
		}

		if(n_res == ERROR_NOT_EXIST_TABLE) {
			String query = mHtOriginalQuerys.get(create_table_id);
			if (query == null) {
				Log.getLogx("sys").error("[CD-1002]can't find query id=[{}] for creating a table", create_table_id);
				return -1;
			}
			query = query.replaceAll("#TNAME#", tname).trim();
			n_res = this.executeUpdate(query);
			
			if (n_res < 0) {
				Log.getLogx("sys").error("[CD-1003]can't create table. err=[{}]", this.getErrMsg());
				return -1;
			}
			Log.getLogx("sys").info("create table=[{}]", tname);
			Log.getLogx("sys").debug(query);

			if (create_index_id == null) {
				return 0;
			}

			query = mHtOriginalQuerys.get(create_index_id);
			if (query == null) {
				Log.getLogx("sys").info("there is no index creation id=[{}]", create_index_id);
				return 0;
			}

			// The index text is split on ";", and empty pieces, such as the one after a trailing
			// semicolon, are skipped. A failed index is only logged, so table creation still
			// returns 0.
			String[] arrs = Util.explode(query, ";");
			for (int i = 0; i < arrs.length; i++) {
				query = arrs[i].replaceAll("#TNAME#", tname).trim();
				if (query.length() < 1) {
					continue;
				}
				n_res = this.executeUpdate(query);
				if (n_res < 0) {
					Log.getLogx("sys").error("[CD-1002]can't create index. err=[{}]", this.getErrMsg());
				} else {
					Log.getLogx("sys").info("create index. query=[{}]", query);
				}
			}
		}
		return 0;
	}

	public int createSendTable() {
		return this.createTable(mSendTableName, "create_send_table", "create_send_table_indexes");
	}
	
	public int createStatsTable() {
		// mStatsTableName is set only for URLPLUS (type 4), and mTemplateTableName only for
		// MMSPLUS (type 5).
		return this.createTable(mStatsTableName, "create_stats_table", "create_stats_table_indexes");
	}
	public int createTemplateTable() {
		return this.createTable(mTemplateTableName, "create_template_table", "create_template_table_indexes");
	}

	/**
	 * With monthly division, four tables are created, from two months before the current month
	 * through the next month (M-2, M-1, M, M+1). Only the last createTable result is returned.
	 */
	public int createLogTable() {
		int n_res = 0;
		String query_id = null;
		query_id = getQueryIDForCreatingLogTable();
		
		if(mIsDivideLogTable) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -2);
			String yyyyMM = null;
			for (int i = 0; i < 2 + 2; i++) {
				yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
				n_res = this.createTable(getLogTableName(yyyyMM), query_id, "create_log_table_indexes");
				cal.add(Calendar.MONTH, 1);
			}
			return n_res;
		} else {
			n_res = this.createTable(getLogTableName(null), query_id, "create_log_table_indexes");
			return n_res;
		}
	}
	
	/**
	 * Prepares a log table and insert query for a month outside the prepared window. It copies the
	 * first mHtQuerys key that starts with insert_into_msg_log, in whatever order the Hashtable
	 * gives, and swaps that key's month table name for the requested one.
	 */
	public int createLogTable(String yyyyMM) {
		if (yyyyMM == null) {
			Log.getLogx("sys").warn("K=[{}] yyyyMM=[{}] is invalid.", yyyyMM);
			return -1;
		}
		String query = null;

		String id = "insert_into_msg_log";
		Enumeration<String> keys = mHtQuerys.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (key.startsWith(id) == false) {
				continue;
			}
			query = mHtQuerys.get(key);
			if (mIsDivideLogTable) {
				query = query.replaceAll(this.getLogTableName(key.substring(key.length() - 6, key.length())), this.getLogTableName(yyyyMM));
			}
			break;
		}

		if (query == null) {
			Log.getLogx("sys").warn("make log table fail. query is null", yyyyMM);
			return -1;
		}

		// The markers are replaced again in case the copied query still has them. The result is
		// stored as insert_into_msg_log_<yyyyMM>, but it is not prepared here.
		query = query.replaceAll("#FROM_TNAME#", mSendTableName);
		query = query.replaceAll("#TO_TNAME#", this.getLogTableName(yyyyMM));
		query = query.replaceAll("#DUPNAME#", mWatchDogTableName);
		query = query.replaceAll("#DUPFLAG#", mWatchDogFlag);
		mHtQuerys.put(id + "_" + yyyyMM, query);
		
		return this.createTable(this.getLogTableName(yyyyMM), this.getQueryIDForCreatingLogTable(), "create_log_table_indexes");
	}
	
	public int createWatchDogTable() {
		// The watchdog table has no index query id, so createTable returns right after the CREATE.
		return this.createTable(mWatchDogTableName, "create_watchdog_table", null);
	}

	public int createSpamTable() {
		return this.createTable(mSpamTableName, "create_spam_table", "create_spam_table_indexes");
	}

	/**
	 * Creates the MO table, then, for SMS only, the MO map table, and returns the first negative
	 * result.
	 */
	public int createMOTable() {
		int n_res = 0;
		n_res = this.createTable(mMoTableName, "create_mo_table", "create_mo_table_indexes");
		if (n_res < 0) {
			return n_res;
		}
		
		if (mModuleType == 0) {
			n_res = this.createTable(mMoMapTableName, "create_mo_map_table", "create_mo_map_table_indexes");
			if (n_res < 0) {
				return n_res;
			}
		}
		return n_res;
	}
	
	/**
	 * Adds the log-insert queries (and for URLPLUS the stats and report-update queries) to
	 * mHtQuerys and registers their prepared statements. With monthly division it covers the same
	 * four-month window as createLogTable and skips months that already have a query.
	 */
	public boolean rebuildQuerysForLog()
	{
		Calendar cal = Calendar.getInstance();
		String query_id = null;
		String query = null;
		String yyyyMM = null;
		int n_res = 0;

		if (mIsDivideLogTable) {
			// The oldest month's statement (two months back) is closed before the loop, which then
			// starts at that same month.
			cal.add(Calendar.MONTH, -2);
			yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
			query_id = "insert_into_msg_log_" + yyyyMM;
			this.closePreparedStatement(query_id);
			
			for (int i = 0; i < 2 + 2; i++) {
				yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
				query_id = "insert_into_msg_log_" + yyyyMM;
				query = mHtQuerys.get(query_id);
				
				if (query == null) {
					query = mHtOriginalQuerys.get("insert_into_msg_log");
					if (query != null) {
						query = query.replaceAll("#FROM_TNAME#", mSendTableName);
						query = query.replaceAll("#TO_TNAME#", mLogTableName + "_" + yyyyMM);
						query = query.replaceAll("#DUPNAME#", mWatchDogTableName);
						query = query.replaceAll("#DUPFLAG#", mWatchDogFlag);
						mHtQuerys.put(query_id, query);
						// The insert moves rows out of the send table, so it is registered against
						// mSendTableName. The parameter definitions of the plain id are then
						// copied to the month id.
						n_res = this.registerPreparedQuery(query_id, query, mSendTableName);
					}
					if (mHtVariables.get("insert_into_msg_log") != null) {
						mHtParams.put(query_id, mHtVariables.get("insert_into_msg_log"));
						mHtVariables.put(query_id, mHtVariables.get("insert_into_msg_log"));
					}
					if (ConfigInfo.IS_AGENT_USE_URLPLUS) {
						if (mModuleType == 4) {
							if (ConfigInfo.IS_URLPLUS_USE_STATS) {
								query_id = "insert_into_stats_from_log_" + yyyyMM;
								query = mHtOriginalQuerys.get("insert_into_stats_from_log");
								query = query.replaceAll("#FROM_TNAME#", mLogTableName + "_" + yyyyMM);
								query = query.replaceAll("#TO_TNAME#", mStatsTableName);
								mHtQuerys.put(query_id, query);
								n_res += registerPreparedQuery(query_id, query, mLogTableName);
							}
							
							n_res += registerPreparedQueryForUpdate("update_on_rpt_m_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_e_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_conn_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_evnt1_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_evnt2_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_evnt3_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_coup1_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_coup2_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_coup3_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_cert1_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_cert2_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_cert3_to_log", yyyyMM);
							n_res += registerPreparedQueryForUpdate("update_on_rpt_certsms_to_log", yyyyMM);
						}
					}
					// n_res is reassigned by the insert registration each month and increased by
					// the URLPLUS registrations; a negative total stops the rebuild with false.
					if (n_res < 0) {
						return false;
					}
				}
				cal.add(Calendar.MONTH, 1);
			}
			return true;
		}

		// With a single log table, the plain insert_into_msg_log query must exist in the original
		// set, since its text is used directly.
		if (mIsUsingLogTable) {
			query_id = "insert_into_msg_log";
			query = mHtOriginalQuerys.get(query_id);
			query = query.replaceAll("#FROM_TNAME#", mSendTableName);
			query = query.replaceAll("#TO_TNAME#", mLogTableName);
			query = query.replaceAll("#DUPNAME#", mWatchDogTableName);
			query = query.replaceAll("#DUPFLAG#", mWatchDogFlag);
			mHtQuerys.put(query_id, query);
			n_res = this.registerPreparedQuery(query_id, query, mSendTableName);
			if (ConfigInfo.IS_AGENT_USE_URLPLUS) {
				if (mModuleType == 4) {
					if (ConfigInfo.IS_URLPLUS_USE_STATS) {
						query_id = "insert_into_stats_from_log";
						query = mHtOriginalQuerys.get("insert_into_stats_from_log");
						query = query.replaceAll("#FROM_TNAME#", mLogTableName);
						query = query.replaceAll("#TO_TNAME#", mStatsTableName);
						mHtQuerys.put(query_id, query);
						n_res += registerPreparedQuery(query_id, query, mLogTableName);
					}
					
					n_res += registerPreparedQueryForUpdate("update_on_rpt_m_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_e_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_conn_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_evnt1_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_evnt2_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_evnt3_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_coup1_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_coup2_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_coup3_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_cert1_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_cert2_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_cert3_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_certsms_to_log", null);

					
				}
			}
			if (n_res < 0) {
				return false;
			}
		} else {
			// Without a log table, URLPLUS builds its stats from the send table, and the report
			// updates fall back to the send table through registerPreparedQueryForUpdate.
			if (ConfigInfo.IS_AGENT_USE_URLPLUS) {
				if (mModuleType == 4) {
					if (ConfigInfo.IS_URLPLUS_USE_STATS) {
						query_id = "insert_into_stats_from_log";
						query = mHtOriginalQuerys.get("insert_into_stats_from_log");
						query = query.replaceAll("#FROM_TNAME#", mSendTableName);
						query = query.replaceAll("#TO_TNAME#", mStatsTableName);
						mHtQuerys.put(query_id, query);
						n_res += registerPreparedQuery(query_id, query, mLogTableName);
					}

					n_res += registerPreparedQueryForUpdate("update_on_rpt_m_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_e_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_conn_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_evnt1_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_evnt2_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_evnt3_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_coup1_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_coup2_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_coup3_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_cert1_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_cert2_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_cert3_to_log", null);
					n_res += registerPreparedQueryForUpdate("update_on_rpt_certsms_to_log", null);
					
					if (n_res < 0) {
						return false;
					}
				}
			}
		}

		return true;
	}
	
	/**
	 * Picks the target table: LOG_<yyyyMM> with a month-suffixed id when divided, else the log
	 * table, else the send table under the plain id. An id already in mHtQuerys has its old
	 * statement closed first. A new id stores the unsubstituted original text, while the statement
	 * is prepared from the substituted one.
	 */
	public int registerPreparedQueryForUpdate(String query_id, String yyyyMM) {
		int n_res = 0;
		String query = mHtOriginalQuerys.get(query_id);
		String p_query = null;
		String query_id_yyyyMM = null;
		String curLogTableName = null;
		
		if (mIsDivideLogTable) {
			query_id_yyyyMM = query_id + "_" + yyyyMM;
			p_query = query.replaceAll("#TNAME#", mLogTableName + "_" + yyyyMM);
			curLogTableName = mLogTableName + "_" + yyyyMM;
		} else {
			if (mIsUsingLogTable) {
				query_id_yyyyMM = query_id;
				p_query = query.replaceAll("#TNAME#", mLogTableName);
				curLogTableName = mLogTableName;
			} else {
				// log table을 사용하지 않을 경우 send table에 대해서 동작
				query_id_yyyyMM = query_id;
				p_query = query.replaceAll("#TNAME#", mSendTableName);
				curLogTableName = mSendTableName;
			}
		}
		
		if (mHtQuerys.get(query_id_yyyyMM) != null) {
			this.closePreparedStatement(query_id_yyyyMM);
		} else {
			mHtQuerys.put(query_id_yyyyMM, query);
		}
		if (mHtVariables.get(query_id) != null) {
			mHtParams.put(query_id_yyyyMM, mHtVariables.get(query_id));
			mHtVariables.put(query_id_yyyyMM, mHtVariables.get(query_id));
		}
		
		n_res = this.registerPreparedQuery(query_id_yyyyMM, p_query, curLogTableName);
		
		return n_res; 
	}

	/**
	 * Fills mHtQuerys from the originals. Ids ending in "log" or "auto_increment" are left to
	 * rebuildQuerysForLog and setAutoIncrement, and ids containing "_mo_" are skipped when MO is
	 * off. The first id with no query text returns false.
	 */
	public boolean buildQuerys() {

		Hashtable<String, String> params = new Hashtable<String, String>();
		Enumeration<String> keys = mHtOriginalQuerys.keys();
		String key = null;
		String query = null;
		while (keys.hasMoreElements()) {
			key = keys.nextElement();

			if (key.endsWith("log") || key.endsWith("auto_increment")) {
				continue;
			}
			
			if(key.contains("_mo_") && (mIsUseServiceMO == false)) {
				continue;
			}
			
			query = mHtOriginalQuerys.get(key);

			// The first matching substring picks the #TNAME# table, checked in this order:
			// mo_map_table, mo_table, stats, watchdog_table, spam, template. Anything else goes to
			// the send table. For example, create_mo_table uses mMoTableName.
			if (key.indexOf("mo_map_table") >= 0) {
				params.put("#TNAME#", mMoMapTableName);
			} else if (key.indexOf("mo_table") >= 0) {
				params.put("#TNAME#", mMoTableName);
			} else if (key.indexOf("stats") >= 0) {
				params.put("#TNAME#", mStatsTableName);
			} else if (key.lastIndexOf("watchdog_table") >= 0) {
				params.put("#TNAME#", mWatchDogTableName);
			} else {
				if (key.lastIndexOf("spam_table") >= 0 || key.lastIndexOf("spam") >= 0) {
					params.put("#TNAME#", mSpamTableName);
				} else {
					if (key.lastIndexOf("template") >= 0) {
						params.put("#TNAME#", mTemplateTableName);
					} else {
						// The replacement map is reused across ids, so once a send-table id sets
						// #DUPNAME# and #DUPFLAG#, those stay set for later ids too.
						params.put("#TNAME#", mSendTableName);
						params.put("#DUPNAME#", mWatchDogTableName);
						params.put("#DUPFLAG#", mWatchDogFlag);
					}
				}
			}

			if (registerQuery(params, key, query) == false) {
				return false;
			}
		}

		return true;
	}

	boolean registerQuery(Hashtable<String, String> ht_replace, String id, String query) {

		// A missing query is reported as absent from the vendor's SQL map, and the caller then
		// stops building.
		if (query == null) {
			Log.getLogx("sys").error("[CD-1002]query_id=[{}] doesn't exist in sql-map-{}.xml", id, ConfigInfo.DB_VENDOR_NAME);
			return false;
		}

		Enumeration<String> keys = ht_replace.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// Each key is used as a regular expression and each value as a replacement string; the
			// # markers have no special meaning in a regular expression.
			query = query.replaceAll(key, ht_replace.get(key));
		}
		mHtQuerys.put(id, query);
		return true;
	}

	/**
	 * Builds the substituted queries first and records an error message when that fails; only then
	 * does it hand over to the base class.
	 */
	public int makePreparedStatements() {
		if (this.buildQuerys() == false) {
			this.setErrMsg("can't buildQuerys");
			return -1;
		}
		return super.makePreparedStatements();
	}

	/**
	 * Handles a log insert for a month with no prepared statement. The month is the first six
	 * characters of the send-date value, and createLogTable creates or aligns that month's table
	 * and stores its query. The query is turned into JDBC form, prepared on the spot with only the
	 * key bound as parameter 1, and closed in finally.
	 */
	int insertDataIntoLogWhenHasNoPsmt(Map<String, String> params) {
		// Both lookups run before the try, so a missing send date throws to the caller, and
		// insertDataIntoLog turns that exception into -2.
		String msgkey = params.get(mPKName);
		String yyyyMM = params.get(mSendDateName).substring(0, 6);
		int n_res = this.createLogTable(yyyyMM);
		if (n_res < 0) {
			return -1;
		}

		PreparedStatement pstmt = null;
		try {
			SqlParser parser = null;
			parser = new PreparedInsertParser();
			n_res = parser.parse(mHtQuerys.get("insert_into_msg_log_" + yyyyMM));
			if (n_res < 0) {
				this.setErrMsg(parser.getErrMsg());
				return -1;
			}
			pstmt = this.getPreparedStatement(parser.getJDBCPreparedQuery());
			if (pstmt == null) {
				return -1;
			}
			pstmt.setString(1, msgkey);
			return pstmt.executeUpdate();

		} catch (SQLException e) {
			// The SQL error code is stored so that getDBErrorCode can map it for the caller.
			this.setErrCode(e.getErrorCode());
			this.setErrMsg(e.getMessage());
			Log.getLogx("sys").warn("fail move data K=[{}]. ecode=[{}] err=[{}]", msgkey, String.valueOf(this.getErrCode()), this.getErrMsg());
			return -1;
		} catch (Exception e) {
			Log.getLogx("sys").warn("fail move data K=[{}]. err=[{}]", msgkey, e);
			return -1;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Inserts a sent row into the log. With monthly division, a month with neither its own
	 * prepared insert nor a callable insert_into_msg_log goes to the on-the-spot path. Otherwise
	 * the prepared statement is used before the callable one, and -1 is returned when neither
	 * exists.
	 */
	public int insertDataIntoLog(Map<String, String> params) {
		try {
			int n_res = -1;
			String yyyyMM = null;
			String id = "insert_into_msg_log";
			String divide_id = id;

			if (mIsDivideLogTable) {
				yyyyMM = params.get(mSendDateName).substring(0, 6);
				divide_id = "insert_into_msg_log_" + yyyyMM;
				if (mHtPstmt.get(divide_id) == null && mHtCstmt.get(id) == null) {
					return this.insertDataIntoLogWhenHasNoPsmt(params);
				}
			}

			if (mHtPstmt.get(divide_id) != null) {
				n_res = this.executePstmtUpdate(divide_id, params);
			} else if (mHtCstmt.get(id) != null) {
				n_res = this.executeCstmtUpdate(id, params);
			}

			if (n_res < 0) {
				Log.getLogx("sys").error("[CD-1003]sql fail. err=[{}]", this.getErrMsg());
			}
			return n_res;

		} catch (Exception e) {
			e.printStackTrace();
			Log.getLogx("sys").error("[CD-1100]exception!! check nohup log err=[{}]", e.getMessage());
			return -2;
		}
	}
	
	/**
	 * Substitutes the table name, runs the query, and returns the first row's column value as an
	 * int, or 0 when there is no row or the select fails. With more than one column, the value
	 * kept is the last one in HashMap order, so the query should return a single column.
	 */
	public int getMaxValue(String query_id, String tname) {
		
		int maxValue = 0;
		String query = mHtOriginalQuerys.get(query_id);
		
		query = query.replace("#TNAME", tname);
		List<HashMap<String, String>> list = null;
		list = this.select(query);
		
		if(list != null && list.size() > 0)
		{
			HashMap<String, String> data = list.get(0);
			Iterator<String> iter = data.keySet().iterator();
			while(iter.hasNext())
			{
				maxValue = Util.atoi(data.get(iter.next()));
			}
		}
		else
		{
			return maxValue;
		}
		
		return maxValue;
	}

	/**
	 * MySQL only. It takes the largest key in the send table and in the log tables (the current
	 * and previous month when divided), then compares that with the send table's AUTO_INCREMENT.
	 * Only a counter at or below that maximum is raised.
	 */
	public int setAutoIncrement() {
		
		String query_id = "select_auto_increment";
		
		int maxValue = getMaxValue(query_id, mSendTableName);
		
		if(mIsDivideLogTable) {
			Calendar cal = Calendar.getInstance();
			for(int i = 0; i < 2; i++)
			{
				String yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
			
				String tableName = mLogTableName+"_"+yyyyMM;
				
				int temp = getMaxValue(query_id, tableName);
				if(temp > maxValue) {
					maxValue = temp;
				}
				cal.add(Calendar.MONTH, -1);
			}
			
		} else {
			int temp = getMaxValue(query_id, mLogTableName);
			if(temp > maxValue) {
				maxValue = temp;
			}
		}
		
		int n_res = 0;
		List<HashMap<String, String>> list = null;
		
		// SHOW TABLE STATUS returns one row per matching table, and its AUTO_INCREMENT column
		// holds the next value the counter will hand out.
		query_id = "SHOW TABLE STATUS LIKE '"+mSendTableName+"'";
		list = this.select(query_id);
		
		// A send table that doesn't exist yet (AUTO_CREATION makes it later) has no counter to reset.
		if (list == null || list.isEmpty()) {
			return 0;
		}
		HashMap<String, String> data = list.get(0);
		
		int temp = Util.atoi(data.get("AUTO_INCREMENT"));
		// For example, a maximum of 500 with AUTO_INCREMENT 480 runs update_auto_increment with
		// 501 substituted for the key-name marker. With AUTO_INCREMENT 600, nothing runs and the
		// method returns 0.
		if(temp <= maxValue) {
			query_id = "update_auto_increment";
			String query = mHtOriginalQuerys.get(query_id);
			query = query.replace("#TNAME", mSendTableName);
			query = query.replace(mPKName, String.valueOf(maxValue+1));
			n_res = executeUpdate(query);
		
			if(n_res >= 0) {
				Log.getLogx("sys").info("auto_increment update. K=[{}]", String.valueOf(maxValue+1));
			}
		}

		return n_res;
		
	}
	
	/**
	 * Only types 0 to 3 have default field lists; URLPLUS, MMSPLUS and any other type get null.
	 */
	public String[] getDefaultFieldList(String query_id) {
		String[] field_list = null;
		
		switch (mModuleType) {
			case 0: // SMS
				field_list = SMSDBField.getDefaultFieldList(query_id);
				break;
			case 1: // MMS
				field_list = MMSDBField.getDefaultFieldList(query_id);
				break;
			case 2: // PI
				field_list = PIDBField.getDefaultFieldList(query_id);
				break;
			case 3: // MMS MO
				field_list = MMSMODBField.getDefaultFieldList(query_id);
				break;
		}
		
		return field_list;
	}
	
	/**
	 * Returns the field's number from the module's field table, or -1 for types other than 0 to 3.
	 */
	public int convertFieldToNum(String query_id, String filed_name) {
		int result = -1;
		
		switch (mModuleType) {
			case 0: // SMS
				result = SMSDBField.convertFieldToNum(query_id, filed_name);
				break;
			case 1: // MMS
				result = MMSDBField.convertFieldToNum(query_id, filed_name);
				break;
			case 2: // PI
				result = PIDBField.convertFieldToNum(query_id, filed_name);
				break;
			case 3: // MMS MO
				result = MMSMODBField.convertFieldToNum(query_id, filed_name);
				break;
		}
		return result;
	}
}
