package bririvio.sql;

import java.util.HashMap;
import java.util.List;

import bririvio.template.InnerMsg;
import bririvio.util.Util;

public class DBSyncher extends InnerMsg{
	
	PreparedDB mDBSqlite = null;
	PreparedDB mDBOracle = null;
	
	String mXmlFile 		= null;
	String mSqlitePath 	= null;
	String mPreparedDBName 	= null;
	
	String mDBDriver 	= null;
	String mDBUrl 		= null;
	String mDBID 			= null;
	String mDBPwd 		= null;
	
	String mQIDCreateTable 	= null;
	String mQIDCreateIndexes 	= null;
	String mQIDSelect 			= null;
	String mQIDUpdate 			= null;
	String mQIDInsert 			= null;
	
	/***************************
	 * 동기화 프로그램에 필요한 정보
	 * - sqlite : preparedDB 정보를 설정한다.
	 * - oracle : dbinfo + query 정보를 설정한다.
	 */
	public void setDBInfo(String xml_file, 
								String sqlite_path, String sqlite_dbname, 
							String db_driver, String db_url, String db_id, String db_pwd){
		mXmlFile = xml_file;
		
		mSqlitePath = sqlite_path;
		mPreparedDBName = sqlite_dbname;
		
		mDBDriver = db_driver;
		mDBUrl = db_url;
		mDBID = db_id;
		mDBPwd = db_pwd;
		
	}
	
	/***************************
	 * query id 를 설정한다.
	 */
	public void setQueryIds(String vQIDCreateTable, String vQIDCreateIndexes,
												String vQIDSelect, 
												String vQIDUpdate, String vQIDInsert){
		mQIDCreateTable = vQIDCreateTable;
		mQIDCreateIndexes = vQIDCreateIndexes;
		mQIDSelect = vQIDSelect;
		mQIDUpdate = vQIDUpdate;
		mQIDInsert = vQIDInsert;
	}
	
	/*********************************
	 * sqlite / oracle db 에 대한 객체를 생성하고,
	 * connection 과 xml_file 을 reload 한다.
	 * return : negative valule(error) / 0(success)
	 */
	public int initDB(){
		// SQLite is set up first; if it fails the Oracle connection is never opened.
		int n_res = 0;
		n_res = initPreparedDB();
		if(n_res < 0){ return n_res; }
		
		n_res = initOracleDB();
		if(n_res < 0){ return n_res; }
		
		return n_res;
	}
	
	int initPreparedDB(){
		mDBSqlite = new PreparedDB(mSqlitePath, mPreparedDBName);
		
		boolean b_res = mDBSqlite.createConnection();
		if(b_res == false){ setErrMsg(mDBSqlite.getErrMsg()); return -1; }
		
		// Auto-commit is off, so SQLite changes persist only through the commit in execute().
		mDBSqlite.setAutoCommit(false);
		
		b_res = mDBSqlite.reloadQuery(mXmlFile);
		if(b_res == false){ setErrMsg(mDBSqlite.getErrMsg()); return -1; }
		
		return 0;
	}
	
	int initOracleDB(){
		mDBOracle = new PreparedDB(mDBDriver, mDBUrl, mDBID, mDBPwd);
		
		boolean b_res = mDBOracle.createConnection();
		if(b_res == false){ setErrMsg(mDBOracle.getErrMsg()); return -1; }
		
		b_res = mDBOracle.reloadQuery(mXmlFile);
		if(b_res == false){ setErrMsg(mDBOracle.getErrMsg()); return -1; }
		
		return 0;
	}
	
	/*********************************
	 * 객체가 생성되면, 가장 먼저 해야할 일은 테이블 생성을 시도하는 일이다.
	 * - 테이블 생성에 실패하면 에러를 기록하고 0 을 리턴한다.
	 * - 테이블이 생성되면 인덱스를 생성한다.
	 */
	public int tryCreateSqliteTable(){
		// A failed CREATE TABLE returns 0 with the error recorded, so an existing table does not
		// stop the run; indexes are then not created.
		int n_res = mDBSqlite.executeUpdate( mDBSqlite.getQuery(mQIDCreateTable));
		
		if(n_res < 0){ 
			setErrMsg(mDBSqlite.getErrMsg());
			Util.llog(mDBSqlite.getErrCode());
			Util.llog(mDBSqlite.getErrMsg());
			
			return 0;
		}
		
		/*******************************
		 * 그 다음은 createIndexes. [;]로 구분되는 query 가 여러개일수 있으므로, 나누어서 둘다 호출하도록 한다.
		 */
		String indexes = mDBSqlite.getQuery(mQIDCreateIndexes);
		// The index query can hold several statements split by ';'; pieces empty after trimming,
		// such as after the last ';', are skipped.
		String[] querys = Util.explode(indexes, ";");
		for(int i=0; i<querys.length; i++){
			querys[i] = querys[i].trim();
			if(querys[i].length() >= 1){
				n_res = mDBSqlite.executeUpdate(querys[i]);
				if(n_res < 0){ 
					setErrMsg(mDBSqlite.getErrMsg()); 
					return -1; 
				}
			}
		}
		return 0;
	}
	
	/*******************************************
	 * - preparedQuery 에 해당하는 statement 를 생성한다.
	 * - Oracle 에 대한 statement 도 생겨야한다.
	 */
	int prepareStatements(){
		int n_res = 0;
		// Both connections must have their prepared statements before execute(), which calls
		// executePstmtUpdate by query id.
		n_res = mDBSqlite.makePreparedStatements(); // all query...
		if(n_res < 0){ 
			setErrMsg(mDBSqlite.getErrMsg()); 
			return -1; 
		}
		
		n_res = mDBOracle.makePreparedStatements(); // all query...
		if(n_res < 0){ 
			setErrMsg(mDBOracle.getErrMsg()); 
			return -1; 
		}
		
		
		return 0;
	}
	
	/**********************************
	 * 데이터 동기화를 위한 함수.
	 * 대상 : Oracle
	 * 반영 : SQLite
	 * @return
	 */
	public int execute(){
		int n_res = 0;
		
		List<HashMap<String,String>> list = 
			mDBOracle.select(mDBOracle.getQuery(mQIDSelect));
		if(list == null){ setErrMsg(mDBOracle.getErrMsg()); return -1; }
		
		HashMap<String, String> map = null;
		for(int i=0; i<list.size(); i++){
			map = list.get(i);
			
			// Each Oracle row is written to SQLite by update, then insert if nothing matched; the
			// first failing row stops the loop.
			n_res = updateNInsert(map);
			if(n_res < 0){ 
				mDBSqlite.close();
				mDBOracle.close();
				return -1; 
			}
			
			if(n_res == 0){ Util.llog("update count is 0. data=["+map+"]"); }
		}
		/**
		 * commit...
		 */
		mDBSqlite.commit();
		
		/******************************
		 * 디비 커넥션 close
		 */
		mDBSqlite.close();
		mDBOracle.close();
		
		return 0;
	}
	
	/**********************************
	 * - oracle record 를 sqlite 에 반영
	 * - updateQuery 를 먼저 실행후 updated 가 0 이면, insertQuery 를 실행한다.
	 * 
	 * arg
	 * + map: oracle record 집합의 row unit 에 해당
	 * return [negative value : error] / [n_res of update or insert result ]
	 */
	int updateNInsert(HashMap<String,String> map){
		int n_res = 0;
		// A positive update count means the row already exists, so no insert is done; 0 falls
		// through to insert.
		n_res = mDBSqlite.executePstmtUpdate(mQIDUpdate, map);
		if(n_res < 0){ setErrMsg(mDBSqlite.getErrMsg()); return -1; }
		if(n_res > 0){ return n_res; }
		
		n_res = mDBSqlite.executePstmtUpdate(mQIDInsert, map);
		if(n_res < 0){ setErrMsg(mDBSqlite.getErrMsg()); return -1; }
		
		return n_res;
	}
	
	
	
	/*****************************
	 * Main
	 */
	public static void main(String[] args){
	String homeDir =  "D:\\work\\project\\sync\\test";
	
	try {
		DBSyncher syn = new DBSyncher();
		
		syn.setDBInfo("D:\\work\\project\\sync\\conf\\sql\\rs_client.sql.xml",
		homeDir, "test.db",
		 "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@203.0.113.10:1521:MMST",  
		 "db_user", "db_password");
		syn.setQueryIds(
			"createtable_rs_client", 
			"createindexes_rs_client", 
			"select_rs_client_all", 
			"update_rs_client", 
			"insert_rs_client"
			);
		 
		 /****************************
		  * database 를 생성하고 세팅한다. 
		  */
		 if(syn.initDB() < 0){
			 Util.llog(syn.getErrMsg());
			 return;
		 }
		 
		 /****************************
		  * Table, Index 를 생성한다. 
		  */
		 if(syn.tryCreateSqliteTable() < 0){
			 Util.llog(syn.getErrMsg());
			 return;
		 }
		
		 /****************************
		  * Query4Sync 를 위한 Statement 를 준비한다. 
		  */
		 if(syn.prepareStatements() < 0){
			 Util.llog(syn.getErrMsg());
			 return;
		 }
		 
		 /****************************
		  * 데이터 동기화를 하는 부분... 
		  */
		 if(syn.execute() < 0){ 
			Util.llog(syn.getErrMsg());
			 return;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
		
	
	}
}
