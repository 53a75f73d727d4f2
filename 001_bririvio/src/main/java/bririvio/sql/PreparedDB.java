package bririvio.sql;

import java.io.File;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import bririvio.util.DBx;
import bririvio.util.Util;

/**
 * 
 * PreparedStatement를 사용하는 DB핸들러 <br>
 * 
 * commit option <br>
 * update쿼리 실행시 업데이트 카운트를 저장하고, 두가지 조건( 1.업데이트 카운트가 n건이상일때 2.commit이후 n ms이상 지났을때 ) 둘 중 하나를 만족하면 commit <br>
 * executePstmtUpdate, executeCstmtUpdate, selectPstmt에만 적용되므로 다른 update 메서드 사용시 직접 업데이트 카운트 증가 및 tryCommit() call해야함<br>
 * 
 * <br>
 * batch를 위한 pstmt는 쿼리아이디별로 하나씩 따로 관리 <br>
 * batch 호출 : registerPstmtBatch()로 등록후 addBatch(), executePstmtBatch() 콜
 * 
 * <br>
 * callable의 outparam 지원 : executeCstmtUpdate호출시 마지막 out param 결과를 mHtProceduresOutParams에 저장 <br>
 * 
 * 지원 쿼리 : prepared, procedure(callable-statement) <br>
 */
public class PreparedDB extends DBx {

	/**
	 * 키로 각 쿼리 문자열의 ID.<br>
	 * 값으로 각 쿼리의 PreparedStatement(select, update/insert/delete)
	 */
	public Hashtable<String, PreparedStatement> mHtPstmt = new Hashtable<String, PreparedStatement>();
	/** 키로 테이블 명.<br> 값으로 각 테이블의 컬럼 정보.(key : colname , value : FieldInfo) */
	public Hashtable<String, Hashtable<String, FieldInfo>> mHtTableProperties = new Hashtable<String, Hashtable<String, FieldInfo>>();	
	/** 키로 각 쿼리의 ID.<br> 값으로 각 쿼리의 쿼리문자열 */
	public Hashtable<String, String> mHtQuerys = new Hashtable<String, String>();
	/** 키로 각 쿼리의 ID.<br> 값으로 각 쿼리의 테이블이름*/
	public Hashtable<String, String> mHtTable = new Hashtable<String, String>();
	/** 키로 각 쿼리의 ID.<br> 값으로 각 쿼리의 파라미터. */
	public Hashtable<String, ArrayList<FieldInfo>> mHtParams = new Hashtable<String, ArrayList<FieldInfo>>();
	/** 키로 각 쿼리의 ID.<br> 값으로 각 쿼리의 파라미터. */
	public Hashtable<String, ArrayList<FieldInfo>> mHtVariables = new Hashtable<String, ArrayList<FieldInfo>>();	
	/** 키로 각 쿼리의 ID.<br> 값으로 각 쿼리의 CallableStatement. */
	public Hashtable<String, CallableStatement> mHtCstmt = new Hashtable<String, CallableStatement>();
	/** 키로 각 쿼리의 ID.<br> 값으로 각 쿼리의 call문자열. */
	public Hashtable<String, String> mHtProcedures = new Hashtable<String, String>();
	/** key : param name , value : value */
	public Hashtable<String, String> mHtProceduresOutParams = new Hashtable<String, String>();
	/** 키로 각 쿼리의 ID.<br> 값으로 각 쿼리의 PreparedStatement */
	public Hashtable<String, PreparedStatement> mHtPstmtBatch = new Hashtable<String, PreparedStatement>();
	/** 키로 각 쿼리의 ID.<br> 값으로 각 쿼리의 PreparedStatement batch count */
	public Hashtable<String, Integer> mHtPsmtBatchCount = new Hashtable<String, Integer>();
	
	/** 현재 업데이트 횟수. commitcount가 넘어가면 자동 commit. */
	int mCurrentUpdateCount = 0;
	/** 업데이트 횟수가 commitcount가 넘어가면 자동 commit. */
	int mCommitCount = 1000;
	/** commit된 시점으로부터 n ms이상 경과하면 자동 commit. set으로 사용. millisec */
	long mCommitTime = 10000;
	/** commit된 시점 long으로 저장. millisec */
	long mLastCommitTime = 0;
	
	/** sqlite 생성자로 생성했을때만 사용.*/
	String mDBPath = null;
	/** synchronize 사용여부 */
	boolean mIsSynchronize = false;
	
	public PreparedDB(Connection conn) {
		super(conn);
		makeKeepQueryIDs();
	}
	
	/** <key, type>형태로 저장. key의 문자열과 query_id가 type 규칙으로 일치하면 그 query_id는 prepared에 등록을 시키지 않음 <br> 
	 * 타입 : equal(totally same), prefix(startwith), suffix, include*/
	Hashtable<String, String> mHtSkipQueryIDs = new Hashtable<String, String>();
	public static final String QID_TYPE_PREFIX = "PREFIX";//-- startWith
	public static final String QID_TYPE_SUFFIX = "SUFFIX";//-- endWith
	public static final String QID_TYPE_INCLUDE = "INCLUDE";//-- indexOf >=0
	public static final String QID_TYPE_EQUAL= "EQUAL";//-- equal
	
	/** default는 select, insert, update, delete를 <PREFIX, 보관타입>을 적용한 룰을 등록 */
	Hashtable<String, String> mHtKeepQueryIDs = new Hashtable<String, String>();
	
	public PreparedDB() { super();makeKeepQueryIDs();}
	public PreparedDB(String db_driver, String db_manager, String db_id, String db_pass) {
		super(db_driver, db_manager, db_id, db_pass);
		makeKeepQueryIDs();
	}
	
	/** sqlite라고 가정하고 connect만을 위해 setup */
	public PreparedDB(String db_path, String db_name){
		mDBPath = db_path;
		// Only a file-based SQLite URL is built, with no user or password. Synchronization is
		// turned on because a single connection may be shared across threads.
		setDBInfo("org.sqlite.JDBC", "jdbc:sqlite:"+mDBPath+File.separator+db_name, null, null);
		mIsSynchronize = true;
		makeKeepQueryIDs();
	}

	/** default over-ridable. select, insert, update, delete로 시작하는 query_id를 PREFIX 타입으로 등록 */
	public void makeKeepQueryIDs() {
		mHtKeepQueryIDs.put("select", QID_TYPE_PREFIX);
		mHtKeepQueryIDs.put("insert", QID_TYPE_PREFIX);
		mHtKeepQueryIDs.put("update", QID_TYPE_PREFIX);
		mHtKeepQueryIDs.put("delete", QID_TYPE_PREFIX);
	}
	
	public Hashtable<String, String> getKeepQueryIDs() { return mHtKeepQueryIDs; }
	public void addQueryIdIntoKeepQueryIDs(String query_id, String type) {
		if (query_id == null || type == null) return;
		mHtKeepQueryIDs.put(query_id, type);
	}
	public void removeQueryIdFromKeepQueryIDs(String query_id) {
		if (query_id == null) return;
		mHtKeepQueryIDs.remove(query_id);
	}	
	
	public Hashtable<String, String> getSkipQueryIDs() { return mHtSkipQueryIDs; }
	public void addQueryIdIntoSkipQueryIDs(String query_id, String type) {
		if (query_id == null || type == null) return;
		mHtSkipQueryIDs.put(query_id, type);
	}
	public void removeQueryIdFromSkipQueryIDs(String query_id) {
		if (query_id == null) return;
		mHtSkipQueryIDs.remove(query_id);
	}
	
	/** query id가 rules내 규칙에 포함되는지 확인 */
	public boolean isUnderTheRule(Hashtable<String, String> rules, String query_id_to_check) {
		
		// Hashtable enumeration order is unspecified. This only matters for speed, since any
		// matching rule returns true. An empty piece matches every id under PREFIX, SUFFIX or
		// INCLUDE. A type outside the four constants never matches.
		Enumeration<String> keys = rules.keys(); String piece = null; String type = null;
		while (keys.hasMoreElements()) {
			piece = keys.nextElement();
			type = rules.get(piece);
			if (QID_TYPE_EQUAL.equals(type)) {
				if (query_id_to_check.equals(piece)) return true;
			} else if (QID_TYPE_INCLUDE.equals(type)) {
				if (query_id_to_check.indexOf(piece) >=0) return true;
			} else if (QID_TYPE_PREFIX.equals(type)) {
				if (query_id_to_check.startsWith(piece)) return true;
			} else if (QID_TYPE_SUFFIX.equals(type)) {
				if (query_id_to_check.endsWith(piece)) return true;
			}
		}
		return false;
	}
	
	/** synchronize 사용여부 */
	public void setSynchronize(boolean b) { mIsSynchronize = b; }
	
	/**
	 * @param commit_count : 업데이트 횟수가 commitcount가 넘어가면 자동 commit
	 * @param commit_timeout : commit된 시점으로부터 n ms이상 경과하면 자동 commit
	 */
	public boolean setCommitConfigure(int commit_count, long commit_timeout) {
		// No bounds check. A count of 0 or below commits on every tryCommit, and a negative
		// timeout does the same via the time check.
		mCommitCount = commit_count;
		mCommitTime = commit_timeout;
		return true;
	}

	/**
	 * qid, query Hashtable을 instance에 직접 set
	 * 
	 * @param querys
	 */
	public void setQuerys(Hashtable<String, String> querys) {
		// This replaces the map reference rather than copying it, so later loads write into the
		// caller's table.
		mHtQuerys = querys;
	}

	/**
	 * 
	 * @return mHtQuerys
	 */
	public Hashtable<String, String> getQuerys() {
		return mHtQuerys;
	}

	/** query를 key-query로 read. prepared는 따로 하나하나씩 등록 */
	public boolean loadQuery(String xml_file) {
		try {
			Map<String, String> map = SqlFileReader.getSqlMapFromFile(xml_file);
			if (map == null)
				return false;
			// Each step's entries are kept even if a later read returns null, so a false result
			// can leave partial state.
			mHtQuerys.putAll(map);
			
			Map<String, String> map_procedure = SqlFileReader.getSqlMapFromFile(xml_file, true);
			if (map_procedure == null)
				return false;
			mHtProcedures.putAll(map_procedure);
			
			Map<String, ArrayList<FieldInfo>>  map_param = SqlFileReader.getVariable(xml_file);
			if(map_param == null)
				return false;
			mHtVariables.putAll(map_param);
		} catch (Exception e) {
			setErrMsg(e);
			return false;
		}
		return true;
	}
	
	
	/** query를 key-query로 다시 read. 기존 내용은 지움. prepared는 따로 하나하나씩 등록 */
	public boolean reloadQuery(String xml_file) {
		try {
			Map<String, String> map = SqlFileReader.getSqlMapFromFile(xml_file);
			if (map == null)
				return false;
			
			// Maps are cleared only after their new content is read. An early false keeps the old
			// procedures and variables but the new queries. mHtPstmt and mHtParams are not rebuilt
			// here.
			mHtQuerys.clear(); // ht reset
			mHtQuerys.putAll(map);
			
			Map<String, String> map_procedure = SqlFileReader.getSqlMapFromFile(xml_file, true);
			if (map_procedure == null)
				return false;
			
			mHtProcedures.clear(); // ht reset 
			mHtProcedures.putAll(map_procedure);
			
			Map<String, ArrayList<FieldInfo>>  map_param = SqlFileReader.getVariable(xml_file);
			if(map_param == null)
				return false;
			
			mHtVariables.clear(); // ht reset 
			mHtVariables.putAll(map_param);
		} catch (Exception e) {
			setErrMsg(e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * 쿼리구함<br>
	 * null = 실패
	 * @param query_id
	 * @return query_id에 해당하는 query
	 */
	public String getQuery(String query_id) {
		return mHtQuerys.get(query_id);
	}

	/**
	 * mHtQuerys의 파서를 돌려 PreparedStatement 만든다.<br>
	 * mHtPstmt에 쿼리아이디-PreparedStatement 저장
	 * 
	 * @return -1 = fail, 0 = success
	 */
	public int makePreparedStatements() {
		String key = null;
		// load table schema
		if (loadTableSchema()<0) return -1;
		
		// parsing & make prepare statement
		for (Enumeration<String> keys = mHtQuerys.keys(); keys.hasMoreElements();) {
			key = keys.nextElement();
			// This stops at the first failure, and statements already made stay registered.
			if (registerPreparedQuery(key, mHtQuerys.get(key), null)<0) return -1;
		}
		
		return 0;
	}

	/**
	 * mHtProcedures로 CallableStatement 만든다.<br>
	 * mHtCstmt에 쿼리아이디-CallableStatement 저장
	 * 
	 * @return -1 : fail , 0 : sucess
	 */
	public int makeCallableStatements() {
		String key = null;

		// make callable statement
		for (Enumeration<String> keys = mHtProcedures.keys(); keys.hasMoreElements();) {
			key = keys.nextElement();
			if (registerCallableProcedure(key) == false)
				return -1;
		}

		return 0;
	}
	
	/**
	 * 
	 * @param query_list
	 * @return -1 = fail, 0 = success
	 */
	public int createPstmtBatch(ArrayList<String> query_list) {
		
		for (int i=0; i<query_list.size(); i++) {
			if (registerPstmtBatch(query_list.get(i)) == false) return -1;
		}
		return 0;
	}
	

	/**
	 * mHtVariables의 파라미터를 mHtParams에 set 
	 * @return 0
	 */
	public int makeParameters() {
		// This puts the same list objects into mHtParams. Ids already there are overwritten, and
		// others are left as they are.
		Enumeration<String> keysParams = mHtVariables.keys();
		String key = null;	
		ArrayList<FieldInfo> param =null;
		while ( keysParams.hasMoreElements() ) {
			key = keysParams.nextElement();
			param = mHtVariables.get(key);
			mHtParams.put(key, param);	
		}
		return 0;
	}
	
	
	/**
	 * create 쿼리를 parsing하여 mHtTableProperties에 테이블명과 각각의 필드이름+타입리스트 저장
	 * @return -1 = fail, 0 = success
	 */
	public int loadTableSchema() {
		String key = null;
		// load table name
		for (Enumeration<String> keys = mHtQuerys.keys(); keys.hasMoreElements();) {
			key = keys.nextElement();
			// Only ids like "createtable..." or "create..._table" are parsed as schemas. Other
			// create ids are ignored, and one parse failure aborts the whole load.
			if (key.startsWith("create")&&(key.startsWith("createtable")||key.endsWith("_table")) ) {	// create 이면
				CreateParser cparser = new CreateParser();
				if (cparser.parse(mHtQuerys.get(key)) >= 0) {								// parsing하고
					// 키에 테이블명 넣고, 값에 각 필드의 이름, 필드의 타입리스트
					mHtTableProperties.put(cparser.getProperty("PROP_TABLENAME"), cparser.getTableFieldSchema());
				} else {	// parsing실패 했다면
					setErrMsg("can't parse create.. qid=[{}] query=[{}] err=[{}]", key, mHtQuerys.get(key), cparser.getErrMsg());
					return -1;
				}
			} 
		}

		return 0;
	}
	
	/**
	 * real prepared mutator,<br>
	 * -1= fail, 0= success
	 * 
	 * @param tablename_of_schema : null이면 sql쿼리에서 추출된 테이블명으로 스키마를 읽음. 스키마가 없으면 기본 데이터 타입(VARCHAR)을 사용
	 * @param query
	 * @param query_id
	 * @return
	 */
	public int registerPreparedQuery(String query_id, String query, String tablename_of_schema) {
		// 쿼리아이디로 기등록이 있으면 instance에서 삭제후 다시 등록
		if (mHtPstmt.containsKey(query_id)) {
			closePreparedStatement(query_id);
		}
		// 스킵대상이면 보관하지 않고 리턴
		if(isUnderTheRule(mHtSkipQueryIDs, query_id)) {
			return 0;
		}
		
		// 스킵룰에 없고, 보관 룰에 없다면 보관하지 않고 리턴
		if(!isUnderTheRule(mHtKeepQueryIDs, query_id)) {
			return 0;
		}
		
		// 파서 생성 및 파싱
		SqlParser parser = null;
		// Parser choice depends on the SQL text, not the id. An id named "select_x" holding an
		// INSERT uses the insert parser.
		String comp = query.toUpperCase().trim();
		if (comp.startsWith("INSERT")) {
			parser = new PreparedInsertParser();
		} else if (comp.startsWith("UPDATE")) {
			parser = new PreparedUpdateParser();
		} else if (comp.startsWith("DELETE")) {
			parser = new PreparedDeleteParser();
		} else if (comp.startsWith("SELECT")) {
			parser = new PreparedSelectParser();
		} else {
			setErrMsg("can't parse query=[{}]", query);
			return -1;
		}
		int n_res = parser.parse(query);
		if (n_res < 0) {
			setErrMsg(parser.getErrMsg());
			return -1;
		}		
		
		// tablename set
		String table_name = null;
		if (tablename_of_schema == null) {	// tablename_of_schema가 null이라면
			table_name = parser.getProperty("PROP_TABLENAME");	// 파서에 들어있는 쿼리에서 추출된 테이블명을 가져옴
			if (table_name == null) {
				setErrMsg("can't find table name in query=[{}]", query);
				return -1;
			}
		} else {	// null이 아니면, tablename_of_schema를 사용
			table_name = tablename_of_schema;	// 인자로 넘겨 받은 테이블명으로 지정
		}
		
		// make preparedstatement by jdbc preparedquery
		PreparedStatement pstmt = getPreparedStatement(parser.getJDBCPreparedQuery());
		if (pstmt == null)	return -1;
		mHtPstmt.put(query_id, pstmt);
		
		// mHtParams set, 쿼리 아이디가 mHtVariables에 등록되어 있지 않는경우에만 갱신
		if(mHtVariables.containsKey(query_id) == false) {	
		mHtTable.put(query_id, table_name);
		mHtParams.put(query_id, parser.getPreparedParams());
		return buildParamDataType(query_id, tablename_of_schema);	// data type set
		}
		
		return 0;
	}

	/**
	 * real callable mutator,<br>
	 * false = fail, true = success
	 * 
	 * @param query_id
	 * @return false = fail, true = success
	 */
	public boolean registerCallableProcedure(String query_id) {
		if (mHtCstmt.containsKey(query_id))
			closeCallableStatement(query_id);

		CallableStatement cstmt = getCallableStatement(mHtProcedures.get(query_id));
		if (cstmt == null)	return false;
		mHtCstmt.put(query_id, cstmt);

		return true;
	}
	
	/** pstmtbatch register.<br>
	 * return<br> false = fail, true = success
	 * */
	public boolean registerPstmtBatch(String query_id) {
		// This closes through the callable map, not the batch map. The shared pstmt from mHtPstmt
		// is reused, so the batch and single-row calls for the same id bind to one statement.
		if (mHtPstmtBatch.containsKey(query_id))	closeCallableStatement(query_id);
		PreparedStatement pstmt = mHtPstmt.get(query_id);
		if (pstmt == null)	return false;
		mHtPstmtBatch.put(query_id, pstmt);
		// Registration starts the batch count at zero and replaces any earlier count for this id.
		mHtPsmtBatchCount.put(query_id, 0);
		return true;
	}

	
	/**
	 * 쿼리아이디의 각각의 파라미터의 데이터 타입을 set<br>
	 * <br>
	 * 데이터타입은 기본적으로 테이블의 스키마 정보를 사용<br>
	 * tablename_of_schema : null이면 sql쿼리에서 추출된 테이블명으로 스키마를 읽음.<br>
	 * 스키마에 없는 필드는 VARCHAR<br>
	 * <br>
	 * 파라미터 이름이 name:type 형태이면 이름과 데이터 타입을 분리하여 set
	 * 
	 * @param query_id
	 * @param tablename_of_schema
	 * @return 0 : success, -1 : fail
	 */
	int buildParamDataType(String query_id, String tablename_of_schema) {
		try {
			String table_name = null;
			if (tablename_of_schema == null) {	// 쿼리에서 추출된 테이블명 사용
				table_name = mHtTable.get(query_id);
				if (table_name == null)
					table_name = "";
			} else {
				table_name = tablename_of_schema;
			}
			
			Hashtable<String, FieldInfo> table_pro = mHtTableProperties.get(table_name);
			if (table_pro == null)
				table_pro = new Hashtable<String, FieldInfo>(); // 스키마 정보가 없으면 모든 파라미터를 VARCHAR로 처리

			ArrayList<FieldInfo> params = mHtParams.get(query_id);

			FieldInfo field_info = null;
			FieldInfo param = null;
			// set parameter data type
			for (int i = 0; i < params.size(); i++) { // param 체크
				param = params.get(i);
				// A "name:type" param keeps its explicit type but never gets setPosition. A name
				// with more than one ':' keeps only the first two pieces.
				if (param.getName().indexOf(":")<0) {
					field_info = table_pro.get(param.getName());	
					if (field_info == null) {
						field_info = new FieldInfo();
						field_info.setDataType("VARCHAR");
					} else if ("".equals(field_info.dataType)) {
						field_info.setDataType("VARCHAR");
					}
					param.setDataType(field_info.getDataType());
					param.setPosition(i);
				} else {
					String[] arrs = Util.explode(param.getName(), ":");
					param.setName(arrs[0]);
					param.setDataType(arrs[1]);
				}
			}
		} catch (Exception e) {
			setErrMsg("can't build param data type. err=[{}]", e);
			return -1;
		}
		
		return 0;
	}

	/** 등록된 모든 statement를 닫은후 close */
	@Override
	public boolean close() {
		Enumeration<String> keysPstmt = mHtPstmt.keys();
		while (keysPstmt.hasMoreElements()) {
			closePreparedStatement(keysPstmt.nextElement());
		}
		Enumeration<String> keysCstmt = mHtCstmt.keys();
		while (keysCstmt.hasMoreElements()) {
			closeCallableStatement(keysCstmt.nextElement());
		}
		Enumeration<String> keysPstmtBatch = mHtPstmtBatch.keys();
		while (keysPstmtBatch.hasMoreElements()) {
			closePstmtBatch(keysPstmtBatch.nextElement());
		}		
		return super.close();
	}
	
	@Override
	public boolean commit() {
		if (mIsSynchronize) {
			synchronized(this) { return _commit(); }
		} else return _commit();
	}
	/**
	 * This always locks this object, whether or not mIsSynchronize is set, and records the commit
	 * time before delegating to DBx.commit.
	 */
	public boolean _commit() { synchronized(this) {mLastCommitTime = System.currentTimeMillis(); return super.commit(); } }
	public void tryCommit()  {
		if (mIsSynchronize) {
			synchronized(this) { _tryCommit(); }
		} else _tryCommit();
	}
	
	/** n건 이상 업데이트 되었거나 m ms 동안 commit되지 않았다면 자동 commit */
	void _tryCommit()  {		
		// Auto-commit mode makes this a no-op, and the counter keeps growing until a manual
		// commit.
		if (getAutoCommit() == false) {//set auto commit 하지 않는경우
			if (mCurrentUpdateCount >= mCommitCount) {		// update시마다 tryCommit을 call했으므로 n건 이상 업데이트가 일어났다면 Commit
				commit(); mCurrentUpdateCount = 0; mLastCommitTime = System.currentTimeMillis();
			} 
			// The timeout check runs even right after a count-based commit. That second check sees
			// a fresh mLastCommitTime, so both branches never commit for the same reason. With
			// mCommitTime 10000 and the last commit at t=0, a call at t=10001 commits even if only
			// one update is pending.
			if (System.currentTimeMillis() - mLastCommitTime > mCommitTime) {
				commit(); mCurrentUpdateCount = 0; mLastCommitTime = System.currentTimeMillis();
			}	// 마지막 commit 이후 mCommitTime이 지났다면 commit
		}
	}
	
	@Override
	public int executeUpdate(String query) {
		if (mIsSynchronize) {
			synchronized (this) { return super.executeUpdate(query); }
		} else return super.executeUpdate(query);
	}
	/** 업데이트가 성공하면 update카운트 증가 */
	public int executePstmtUpdate(String query_id, Map<String, String> data) {
		if (mIsSynchronize) {
			synchronized (this) { return _executePstmtUpdate(query_id, data); }
		} else return _executePstmtUpdate(query_id, data);
	}
	public int _executePstmtUpdate(String query_id, Map<String, String> data) {
		int n_res = 0;
		try {
			ArrayList<FieldInfo> params = mHtParams.get(query_id); // param 탐색
			if (params == null) {
				setErrMsg("unknown query_id=[" + query_id + "] for params");
				return -1;
			}
			PreparedStatement pstmt = mHtPstmt.get(query_id); // pstmt 탐색
			if (pstmt == null) {
				setErrMsg("unknown query_id=[" + query_id + "] for pstmt");
				return -1;
			}
			
			// Parameters bind in list order starting at JDBC index 1. When data is null, nothing
			// is bound, so values from the previous call stay on the statement. A missing key
			// binds null for VARCHAR and goes through Util.atod/atof/atoi for the numeric types.
			int pos = 1; FieldInfo param = null;
			for (int i = 0; i < params.size() && data != null; i++) {
				param = params.get(i);
				if ("VARCHAR".equals(param.getDataType())) {
					pstmt.setString(pos++, data.get(param.getName()));
				} else if ("DOUBLE".equals(param.getDataType())) {
					pstmt.setDouble(pos++, Util.atod(data.get(param.getName())));
				} else if ("FLOAT".equals(param.getDataType())) {
					pstmt.setFloat(pos++, Util.atof(data.get(param.getName())));
				} else {	// 나머지 다 integer형
					pstmt.setInt(pos++, Util.atoi(data.get(param.getName())));
				}
			}
			
			// The update count goes up only on a non-negative result, but tryCommit runs either
			// way. A failed update can still trigger a time-based commit of earlier work.
			n_res = executeUpdate(pstmt);
			if (n_res >= 0) {
				mCurrentUpdateCount++;
			}
			tryCommit();
		} catch (Exception e) {
			setErrMsg(Util.getExceptionHint(e));
			return -1;
		}
		return n_res;
	}
	
	public void setBatchCount(String query_id) { mHtPsmtBatchCount.put(query_id, 0); }
	/**
	 * This unboxes the stored Integer, so an id never registered throws NullPointerException.
	 */
	public int getBatchCount(String query_id) { return mHtPsmtBatchCount.get(query_id); }
	
	/**
	 * registerPstmtBatch로 등록된 pstmt에 데이터를 set하고 batch에 추가<br>
	 * batch count 증가
	 * @param query_id
	 * @param data
	 * @return false : pstmtBatch, batch count 또는 params가 없거나 데이터 set/addBatch가 실패했을때, 그외 true
	 */
	public boolean addBatch(String query_id, Map<String, String> data) {
		PreparedStatement pstmt = mHtPstmtBatch.get(query_id); // pstmt 탐색
			if (pstmt== null) {
				setErrMsg("not exist pstmtBatch = [{}]", query_id);
				return false;
			}
		Integer batch_count = mHtPsmtBatchCount.get(query_id); // pstmt batch count 탐색
			if (batch_count== null) {
				setErrMsg("not exist batch_count = [{}]", query_id);
				return false;
			}
			
		// param 탐색
		ArrayList<FieldInfo> params = mHtParams.get(query_id); // param 탐색
			if (params == null) {
				setErrMsg("unknown query_id=[" + query_id + "] for params");
				return false;
			}
		int pos = 1; FieldInfo param = null;
		try {
			for (int i = 0; i < params.size() && data != null; i++) {
				param = params.get(i);
				if ("VARCHAR".equals(param.getDataType())) {
					pstmt.setString(pos++, data.get(param.getName()));
				} else if ("DOUBLE".equals(param.getDataType())) {
					pstmt.setDouble(pos++, Util.atod(data.get(param.getName())));
				} else if ("FLOAT".equals(param.getDataType())) {
					pstmt.setFloat(pos++, Util.atof(data.get(param.getName())));
				} else {	// 나머지 다 integer형
					pstmt.setInt(pos++, Util.atoi(data.get(param.getName())));
				}
			}
			
			// Values bound above are copied into the batch. The put calls only store the same
			// statement and the incremented count back.
			pstmt.addBatch();									// add data to stmt batch
			mHtPstmtBatch.put(query_id, pstmt);		// hashtable에 저장
			mHtPsmtBatchCount.put(query_id, ++batch_count);	// hashtable에 저장
			
		} catch (SQLException e) {
			setErrMsg("error addBatch");
			e.printStackTrace();
			return false;
		}
		return true;
	}	
	
	public int[] executePstmtBatch(String query_id) {
		if (mIsSynchronize) {
			synchronized (this) { return _executePstmtBatch(query_id); }
		} else return _executePstmtBatch(query_id);
	}
	public int[] _executePstmtBatch(String query_id) {
		
		int[] result = null;
		PreparedStatement pstmt =mHtPstmtBatch.get(query_id);
		
		// The batch count is reset only on a non-null result. An unregistered query_id passes a
		// null statement to executeBatch.
		result = executeBatch(pstmt);
		
		if (result!=null) setBatchCount(query_id);
		
		return result;
	}	
	
	/**
	 * 업데이트가 성공하면 update카운트 증가.
	 * @param query_id
	 * @param data key,val
	 * @return -1 = fail, 그외 업데이트된 행수
	 */
	public int executeCstmtUpdate(String query_id, Map<String, String> data) {
		if (mIsSynchronize) {
			synchronized (this) { return _executeCstmtUpdate(query_id, data); }
		} else return _executeCstmtUpdate(query_id, data);
	}
	public int _executeCstmtUpdate(String query_id, Map<String, String> data) {
		int n_res = 0;
		try {
			ArrayList<FieldInfo> params = mHtParams.get(query_id); // param 탐색
			if (params == null) {
				setErrMsg("unknown query_id=[" + query_id + "] for params");
				return -1;
			}
			CallableStatement cstmt = mHtCstmt.get(query_id); // cstmt 탐색
			if (cstmt == null) {
				setErrMsg("unknown query_id=[" + query_id + "] for cstmt");
				return -1;
			}
			FieldInfo param = null;
			// Index i+1 follows the declared parameter list, including out params. So the list
			// order must match the call string's placeholders exactly. An IO value that starts
			// with neither "in" nor "out" leaves that index unset.
			for (int i = 0; i < params.size(); i++) {
				param = params.get(i);
				// startsWith("in") also matches "inout", but such a parameter is only bound as
				// input and never registered as output. Only IO exactly equal to "out" is read
				// back below.
				if (param.getIO().startsWith("in")) {
					if ("VARCHAR".equals(param.getDataType())) {
						cstmt.setString(i + 1, data.get(param.getName()));
					} else if ("DOUBLE".equals(param.getDataType())) {
						cstmt.setDouble(i + 1, Util.atod(data.get(param.getName())));
					} else if ("FLOAT".equals(param.getDataType())) {
						cstmt.setFloat(i + 1, Util.atof(data.get(param.getName())));
					} else {	// 나머지 다 integer형
						cstmt.setInt(i + 1, Util.atoi(data.get(param.getName())));
					}
				} else if (param.getIO().startsWith("out")) {
					cstmt.registerOutParameter(i + 1, convertType(param.getDataType()));
				} else {
					Util.llog("unknown io type");
				}
			}

			n_res = executeUpdate(cstmt);
			if (n_res >= 0) {
				mCurrentUpdateCount++;
			}
			tryCommit();

			// The out-param map is shared and cleared on every call. Callers must read it before
			// the next executeCstmtUpdate.
			mHtProceduresOutParams.clear();
			// When data is null, input binding still runs but out params are never copied, so the
			// map stays empty.
			for (int i = 0; i < params.size() && data != null; i++) {
				param = params.get(i);
				if (param.getIO().equals("out")) {
					if ("VARCHAR".equals(param.getDataType())) {
						// A null VARCHAR out value is stored as "". Numeric getters return 0 for
						// SQL NULL per JDBC, so a null and a real zero look the same.
						mHtProceduresOutParams.put(param.getName(), cstmt.getString(i+1)==null?"":cstmt.getString(i+1) );
					} else if ("DOUBLE".equals(param.getDataType())) {
						mHtProceduresOutParams.put(param.getName(), String.valueOf(cstmt.getDouble(i+1)) );
					} else if ("FLOAT".equals(param.getDataType())) {
						mHtProceduresOutParams.put(param.getName(), String.valueOf(cstmt.getFloat(i+1)) );
					} else {	// 나머지 다 integer형
						mHtProceduresOutParams.put(param.getName(), String.valueOf(cstmt.getInt(i+1)) );
					}
				}
			}
		} catch (Exception e) {
			setErrMsg(Util.getExceptionHint(e));
			return -1;
		}
		return n_res;
	}

	/**
	 * 쿼리 데이터가져옴
	 * @param query_id 쿼리 id
	 * @param data
	 * @return PreparedStatement의 select실행 결과 List<HashMap>
	 */
	public List<HashMap<String, String>> selectPstmt(String query_id, Map<String, String> data) {
		if (mIsSynchronize) {
			synchronized (this) { return _selectPstmt(query_id, data); }
		} else return _selectPstmt(query_id, data);
	}
	public List<HashMap<String, String>> _selectPstmt(String query_id, Map<String, String> data) {
		try {
			ArrayList<FieldInfo> params = mHtParams.get(query_id);
			if (params == null) {
				setErrMsg("unknown query_id=[" + query_id + "] for params");
				return null;
			}
			// No null check here. An unknown statement with known params throws, and the result is
			// setErrMsg plus a null return.
			PreparedStatement pstmt = mHtPstmt.get(query_id);
			
			int pos = 1; FieldInfo param = null;
			// Like update and batch binding, select binds VARCHAR, DOUBLE and FLOAT by type, and
			// every other type with setInt.
			for (int i = 0; i < params.size() && data != null; i++) {
				param = params.get(i);
				if ("VARCHAR".equals(param.getDataType()))
					pstmt.setString(pos++, data.get(param.getName()));
				else if ("DOUBLE".equals(param.getDataType()))
					pstmt.setDouble(pos++, Util.atod(data.get(param.getName())));
				else if ("FLOAT".equals(param.getDataType()))
					pstmt.setFloat(pos++, Util.atof(data.get(param.getName())));
				else	// 나머지 다 integer형
					pstmt.setInt(pos++, Util.atoi(data.get(param.getName())));	
			}
			return select(pstmt);
		} catch (Exception e) {
			setErrMsg( e.toString());
		} finally {
			// A select also counts toward the commit timeout, so reads can flush pending writes.
			tryCommit();
		}
		return null;
	}

	public int closePreparedStatement(String query_id) {
		if (query_id == null)
			return 0;

		PreparedStatement pstmt = mHtPstmt.get(query_id);
		if (pstmt == null)
			return 0;

		close(pstmt);
		mHtPstmt.remove(query_id);
		return 1;
	}

	public int closeCallableStatement(String query_id) {
		if (query_id == null)
			return 0;

		CallableStatement cstmt = mHtCstmt.get(query_id);
		if (cstmt == null)
			return 0;

		close(cstmt);
		mHtCstmt.remove(query_id);
		return 1;
	}
	
	public int closePstmtBatch(String query_id) {
		if (query_id == null)
			return 0;

		PreparedStatement pstmt = mHtPstmtBatch.get(query_id);
		if (pstmt == null)
			return 0;

		// The batch shares the single-use statement of its id, which stays open for that use.
		if (pstmt != mHtPstmt.get(query_id)) close(pstmt);
		mHtPstmtBatch.remove(query_id);
		return 1;
	}

	
	/**
	 * SqlFileReader와 PreparedDB의 테스트용 메인
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			PreparedDB db = new PreparedDB("oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@172.20.237.113:1521:SMS", "user1", "<password>");
			Util.llog(db.createConnection());
			Util.llog(db.getErrMsg());
			
			Util.llog(db.loadQuery("C:/Documents and Settings/user1/workspace2/agent/conf/sms/sql-sms-oracle_ori.xml"));
			Util.llog(db.makePreparedStatements());
			Util.llog(db.getErrMsg());
			  
			Util.llog("============Querys==============");
			Hashtable<String, String> aa = db.getQuerys();
			for(Enumeration<String> keys = aa.keys(); keys.hasMoreElements();) Util.llog(keys.nextElement());
			Util.llog("============Procedures==============");
			for(Enumeration<String> keys = db.mHtProcedures.keys(); keys.hasMoreElements();) Util.llog(keys.nextElement());	
			Util.llog("============VariablesParams==============");
			for(Enumeration<String> keys = db.mHtParams.keys(); keys.hasMoreElements();) Util.llog(keys.nextElement());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
