/*
 * Wraps one JDBC connection and turns every failure into a return value: each method catches
 * exceptions, records a message through the inherited setErrMsg and, for SQL errors, the vendor
 * code in mErrCode, then returns false, null or ERROR. A caller either hands in a Connection or
 * gives a driver, URL and credentials and calls createConnection. After that, select,
 * executeUpdate and executeBatch run statements. Query methods time the driver call with the
 * shared SpeedGun and stamp mLastActiveTime on success, while close resets that stamp to 0. All
 * fields are unsynchronized and shared by every call on the instance.
 */
package bririvio.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import bririvio.template.InnerMsg;

public class DBx extends InnerMsg{

	/**
	 * Null until createConnection, setConnection or the Connection constructor sets it; close sets
	 * it back to null.
	 */
	private Connection mConnection = null;
	
	/**
	 * mDriver is the class name loaded by createConnection, and mManager is the URL handed to
	 * DriverManager.
	 */
	private String mDriver = "";
	private String mManager = "";
	private String mID = "";
	private String mPass = "";
	/**
	 * Vendor error code of the last SQLException; updates and batches reset it to 0 on success,
	 * but select does not.
	 */
	private int mErrCode = 0;
	public static final int ERROR = -1;
	public static final int NODATA = 0;
	/**
	 * Wall-clock millis of the last successful query or update, or 0 before any query and after
	 * close.
	 */
	long	mLastActiveTime = 0;
	SpeedGun mSpeedGun = new SpeedGun();

	public DBx() {
	}

	public DBx(Connection connection) {
		this.mConnection = connection;
	}	
	public DBx(String db_driver, String db_manager, String db_id, String db_pass) {
		mDriver = db_driver;
		mManager = db_manager;
		mID = db_id;
		mPass = db_pass;
	}

	public void setConnection(Connection connection) {
		this.mConnection  = connection;
	}

	public void setDBInfo(String db_driver, String db_manager, String db_id, String db_pass) {
		mDriver = db_driver;
		mManager = db_manager;
		mID = db_id;
		mPass = db_pass;
	}

	public Connection getConnection () {
		return mConnection;
	}
	public int getErrCode() {
		return mErrCode;
	}
	public void setErrCode(int code) {
		mErrCode = code;
	}

	public long getRunningTime() {
		return mSpeedGun.getRunningTime();
	}
	public long lastActiveTime() {
		return mLastActiveTime;
	}
	
	public boolean createConnection() {
		try {
			// Drops any held connection first, so a reconnect replaces the previous one; with none
			// held, close returns false and records a message, which is ignored here.
			close();
			Class.forName(mDriver);
			// mID starts as "", so only a null passed to the constructor or setDBInfo selects the
			// URL-only overload.
			if (mID != null) {
				mConnection = DriverManager.getConnection(mManager, mID, mPass);
			} else {
				mConnection = DriverManager.getConnection(mManager);
			}
			return true;
		} catch (ClassNotFoundException e) {
			setErrMsg("ClassNotFoundException "+e.getMessage()+":"+mDriver+":"+mManager+":"+mID);
			return false;
		} catch (SQLException e) {
			setErrMsg( "SQLException=["+e.getMessage()+":"+":"+mDriver+":"+mManager+":"+mID);
			mErrCode = e.getErrorCode();
			return false;
		} catch (Exception e) {
			setErrMsg("Exception ["+e.getMessage()+":"+":"+mDriver+":"+mManager+":"+mID);
			return false;
		}		
	}
	
	/**
	 * Checks only for null, not whether the connection is still open; checkConnection is the round
	 * trip.
	 */
	public boolean isValidConnection() {
		if (mConnection == null) {
			setErrMsg("Connection is null. you must create mConnection");
			return false;
		}
		return true;
	}
	
	public boolean setAutoCommit(boolean b) {
		if (!isValidConnection()) {
			return false;
		}		
		try {
			mConnection.setAutoCommit(b);
			return true;
		} catch (SQLException e) {
			setErrMsg(e.getMessage());
			mErrCode = e.getErrorCode();
			return false;
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return false;
		}		
	}

	/**
	 * Any exception, including one from a null connection, reads as false, the same as auto-commit
	 * being off.
	 */
	public boolean getAutoCommit() {
		try {
			return mConnection.getAutoCommit();
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean commit() {
		if (!isValidConnection()) {
			return false;
		}		
		try {
			mConnection.commit();
			return true;
		} catch (SQLException e) {
			setErrMsg(e.getMessage());
			return false;
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return false;
		}
		
	}

	public boolean rollback() {
		if (!isValidConnection()) {
			return false;
		}		
		try {
			mConnection.rollback();
			return true;
		} catch (SQLException e) {
			setErrMsg(e.getMessage());
			mErrCode = e.getErrorCode();
			return false;
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return false;
		}		
	}

	public boolean close() {
		mLastActiveTime = 0;
		try {
			// With no connection held this call throws, which is caught and returns false; the
			// finally clears the field either way.
			mConnection.close();
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return false;
		} finally {
			mConnection = null;
		}
		return true;
	}
	
	/**
	 * Optional liveness query; when it is null, checkConnection picks one from the driver name.
	 */
	String mCheckQuery = null;
	public void setCheckQuery(String query) {
		mCheckQuery = query;
	}
	public boolean checkConnection() {
		String query = mCheckQuery;
		if (!isValidConnection()) {
			return false;
		}
		
		if (query == null) {
			// Drivers whose class name contains "oracle" need a FROM clause, so
			// "oracle.jdbc.OracleDriver" gives "select 1 from dual" and any other name gives
			// "select 1".
			if (mDriver.toLowerCase().indexOf("oracle")>=0) {
				query = "select 1 from dual";
			} else {
				query = "select 1";
			}
		}
		try {
			List<HashMap<String, String>> list = select(query);
			// Healthy means exactly one row; a failed select returns null, the size call then
			// throws, and the catch turns that into false.
			if (list.size() == 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param query
	 * @return int	
	 */
	public int executeUpdate(String query) {
		Statement stmt = null;
		int update_cnt = 0;
		if (!isValidConnection()) {
			return -1;
		}	
		
		try {
			mSpeedGun.start();

			// A fresh Statement per call, closed in finally whether the update succeeds or not.
			stmt = mConnection.createStatement();
			update_cnt = stmt.executeUpdate(query);
			
			mSpeedGun.stop();			
			mErrCode = 0;
			mLastActiveTime = System.currentTimeMillis();
			return update_cnt;
		} catch (SQLException e) {
			setErrMsg( "SQLException=["+e.getMessage()+"] : "+query);
			mErrCode = e.getErrorCode();
			// ERROR is -1, distinct from the 0 (NODATA) that a successful update touching no rows
			// returns.
			return ERROR;
		} catch (Exception e) {
			setErrMsg("Exception ["+e.getMessage()+"] : "+query);
			return ERROR;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * @return PreparedStatement
	 */
	public PreparedStatement getPreparedStatement(String query) {
		if (!isValidConnection()) {
			return null;
		}	
		try {
			// The caller owns the returned statement and must close it; select(String) does that
			// in its finally.
			return mConnection.prepareStatement(query);
		} catch (SQLException e) {
			setErrMsg( "SQLException=["+e.getMessage()+"] : "+query);
			mErrCode = e.getErrorCode();
		} catch (Exception e) {
			setErrMsg("Exception ["+e.getMessage()+"] : "+query);
		}
		return null;
	}
	public CallableStatement getCallableStatement(String procedure) {
		if (!isValidConnection()) {
			return null;
		}	
		try {
        	return mConnection.prepareCall(procedure);        	
		} catch (SQLException e) {
			setErrMsg( "SQLException=["+e.getMessage()+"] : "+procedure);
			mErrCode = e.getErrorCode();
		} catch (Exception e) {
			setErrMsg("Exception ["+e.getMessage()+"] : "+procedure);
		}
		return null;
	}
	
	public List<HashMap<String, String>> select(String sql) {
		PreparedStatement pstmt = null;
		try {
			// Null here means preparation failed and its message is already recorded.
			pstmt = getPreparedStatement(sql);
			if (pstmt == null) {
				return null;
			} 
			return select(pstmt, sql);
		} catch (Exception e) {
			setErrMsg(e);
			return null;
		} finally {
			close(pstmt);
		}		
	}

	public List<HashMap<String, String>> select(PreparedStatement pstmt) {
		// Without SQL text, error messages show sql=[].
		return select(pstmt, "");
	}
	public List<HashMap<String, String>> select(PreparedStatement pstmt, String sql) {
		ResultSet	rs = null;
		Object 		obj_value = null;
		ResultSetMetaData rsmd = null;
		String[] 		columnName = null;
		List<HashMap<String, String>>  		ll = null;
		HashMap<String,String> 	h = null;


		if (!isValidConnection()) {
			return null;
		}	
		
		try {
			// Only executeQuery is timed; reading the rows below falls outside the measured time.
			mSpeedGun.start();
			rs = pstmt.executeQuery();
			mSpeedGun.stop();
			mLastActiveTime = System.currentTimeMillis();

			rsmd = rs.getMetaData();
			// Column labels are used, not raw names, so an alias as in "select count(*) as cnt"
			// yields the key "CNT".
			columnName = new String[rsmd.getColumnCount()]; //column name get
			ll = new LinkedList<HashMap<String,String>>();
			
			for (int i = 0; i < columnName.length; i++) {
				columnName[i] = rsmd.getColumnLabel(i + 1);
			}

			// Each row becomes a map keyed by upper-cased label with every value as a string, so
			// SQL NULL and an empty string both come out as "", and labels differing only in case
			// overwrite each other within a row; no rows gives an empty list, while null means
			// failure.
			while (rs.next()) {
				h = new HashMap<String,String>();
				for (int i = 0; i < columnName.length;  i++) {
					obj_value = rs.getObject(i + 1);
				   if (obj_value == null) {
					   	h.put(columnName[i].toUpperCase(), "");					     					
					} else if (obj_value instanceof byte[]) {
						// Binary columns are decoded with the platform default charset.
						h.put(columnName[i].toUpperCase(), new String((byte[]) obj_value) );					     					
					} else {
						h.put(columnName[i].toUpperCase(), obj_value.toString()); 					     
					}
				}
				ll.add(h);
			}
			return ll;
		} catch (SQLException e) {
			setErrMsg( "SQLException=["+e+"] sql=["+sql+"]");
			mErrCode = e.getErrorCode();
			return null;
		} catch (Exception e) {
			setErrMsg("Exception ["+e+"] sql=["+sql+"]");
			return null;
		} finally {
			// Only the ResultSet is closed here; the statement stays with the caller.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * @param pstmt
	 * @return int	
	 */
	public int executeUpdate(PreparedStatement pstmt) {
		// Does not check the connection; a null statement throws, is caught and returns ERROR.
		int update_cnt = 0;		
		try {
			mSpeedGun.start();

			update_cnt = pstmt.executeUpdate();		
			
			mSpeedGun.stop();
			mLastActiveTime = System.currentTimeMillis();
			
			mErrCode = 0;
			return update_cnt;
		} catch (SQLException e) {
			setErrMsg( "SQLException=["+e.getMessage()+"]");
			mErrCode = e.getErrorCode();
			return ERROR;
		} catch (Exception e) {
			setErrMsg("Exception ["+e.getMessage()+"] maybe preparedstatement is null");
			return ERROR;
		} 
	}
	
	/**
	 * Same as the overload above, but appends the query text to error messages.
	 */
	public int executeUpdate(PreparedStatement pstmt, String query) {
		int update_cnt = 0;		
		try {
			mSpeedGun.start();

			update_cnt = pstmt.executeUpdate();
			
			mSpeedGun.stop();
			mLastActiveTime = System.currentTimeMillis();
			mErrCode = 0;
			return update_cnt;
		} catch (SQLException e) {
			setErrMsg( "SQLException=["+e.getMessage()+"] : "+ query);
			mErrCode = e.getErrorCode();
			return ERROR;
		} catch (Exception e) {
			setErrMsg("Exception ["+e.getMessage()+"] : maybe preparedstatement is null"+ query);
			return ERROR;
		} 
	}
	/**
	 * @param cstmt
	 * @return int	
	 */
	public int executeUpdate(CallableStatement cstmt) {
		int update_cnt = 0;
		try {

			mSpeedGun.start();
			update_cnt = cstmt.executeUpdate();
			mSpeedGun.stop();
			mLastActiveTime = System.currentTimeMillis();
			mErrCode = 0;
			return update_cnt;
		} catch (SQLException e) {
			setErrMsg( "SQLException=["+e.getMessage()+"]");
			mErrCode = e.getErrorCode();
			return ERROR;
		} catch (Exception e) {
			setErrMsg("Exception ["+e.getMessage()+"] maybe callablestatement is null");
			return ERROR;
		} 
	}	

	/**
	 * @param pstmt
	 * @return int[]	
	 */
	public int[] executeBatch(PreparedStatement pstmt) {
		int[] update_cnt = null;		
		try {
			mSpeedGun.start();
			// One count per batched command, in the order the commands were added.
			update_cnt = pstmt.executeBatch();
			mSpeedGun.stop();
			mLastActiveTime = System.currentTimeMillis();			
			mErrCode = 0;
			return update_cnt;
		} catch (SQLException e) {
			setErrMsg( "SQLException=["+e.getMessage()+"]");
			mErrCode = e.getErrorCode();
			// On failure returns null, because update_cnt is assigned only when executeBatch
			// returns normally.
			return update_cnt;
		} catch (Exception e) {
			setErrMsg("Exception ["+e.getMessage()+"] maybe preparedstatement is null");
			return update_cnt;
		} 
	}

	/**
	 * @param rs
	 * @return boolean	
	 */
	public boolean close(ResultSet rs) {
		// True only when a non-null ResultSet closed without error; null input returns false.
		if (rs != null) {
			try {
				rs.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	public boolean close(java.sql.Statement rs) {
		if (rs != null) {
			try {
				rs.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}		
		return false;
	}
	public boolean close(PreparedStatement rs) {
		if (rs != null) {
			try {
				rs.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}		
		return false;
	}
	/**
	 * Maps a type name, ignoring case, to a java.sql.Types code: "Integer" and "NUMBER" both give
	 * NUMERIC, and any unlisted name such as "DATE" gives Types.NULL.
	 */
	public int convertType(String type) {
		if (type.equalsIgnoreCase("Integer") || type.equalsIgnoreCase("NUMBER")) {
			return java.sql.Types.NUMERIC;
		} else if (type.equalsIgnoreCase("VARCHAR")) {
			return java.sql.Types.VARCHAR;
		} else if (type.equalsIgnoreCase("DOUBLE")) {
			return java.sql.Types.DOUBLE;
		} else if (type.equalsIgnoreCase("FLOAT")) {
			return java.sql.Types.FLOAT;
		} 
		return java.sql.Types.NULL;
	}	

}
