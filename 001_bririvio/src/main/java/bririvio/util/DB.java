/*
 * Wraps one JDBC Connection and turns its checked SQLExceptions into return codes: on failure a
 * method returns null, false or -1 and stores the message and vendor error code in fields read
 * through getErrMsg and getErrCode. The connection is either handed in or opened by
 * createConnection from the driver class, URL, user and password set by a constructor or
 * setDBInfo. The select and selects methods copy every row into a List of Hashtables keyed by
 * upper-case column name, so nothing stays open afterwards. The executeQuery methods instead
 * return a live ResultSet that the caller must close. Query methods share two timing fields:
 * etime, the duration of the last execute call, and mLastActiveTime, stamped after successful work
 * and reset by close().
 */
package bririvio.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class DB {



	/**
	 * The single connection every statement method runs on; each method except the
	 * PreparedStatement-taking ones first rejects it through isValidConnection when it is null.
	 */
	private Connection con = null;

	private String m_driver = "";
	/**
	 * JDBC URL handed to DriverManager.getConnection as the first argument.
	 */
	private String m_manager = "";
	private String m_id = "";
	private String m_pass = "";
	private String m_query = "";
	/**
	 * Holds the text of the latest failure; successful calls never clear it, so read it only after
	 * a call has returned a failure value.
	 */
	private String m_err_msg = "";

	/**
	 * Vendor code from SQLException.getErrorCode. Only executeUpdate, executeQuery(String),
	 * setString and setLong reset it to NODATA on success, so other successful calls leave an
	 * older code in place.
	 */
	private int m_err_code = 0;

	/**
	 * ERROR is the failure return of executeUpdate(String); NODATA (0) is the "no error" value
	 * written to m_err_code.
	 */
	public final static int ERROR = -1;
	public final static int NODATA = 0;

	public final static int ORA_TABLE_OR_VIEW_NOT_EXIST = 942;
	public final static int ORA_DUPLICATE = 1;

	/**
	 * Milliseconds spent in the last executeQuery/executeUpdate call itself; for the select
	 * methods it excludes the time spent copying rows.
	 */
	long etime = 0;
	/**
	 * Wall-clock milliseconds of the last successful query or update; 0 after close() or before
	 * any work.
	 */
	long mLastActiveTime = 0;

	/**
	 * Leaves con null, so setConnection or setDBInfo plus createConnection must run before any
	 * statement method succeeds.
	 */
	public DB() {


	}

	/**
	 * Adopts an existing connection; m_driver stays "", which makes refresh() fall through to its
	 * default query.
	 */
	public DB(Connection DB) {
		con = DB;
	}

	/**
	 * Only stores the settings; no connection is opened until createConnection is called.
	 */
	public DB(String db_driver, String db_manager, String db_id, String db_pass) {
		m_driver = db_driver;
		m_manager = db_manager;
		m_id = db_id;
		m_pass = db_pass;
	}

	public void setConnection(Connection conn) {
		con = conn;
	}

	public void setDBInfo(String db_driver, String db_manager, String db_id, String db_pass) {
		m_driver = db_driver;
		m_manager = db_manager;
		m_id = db_id;
		m_pass = db_pass;
	}

	public Connection getConnection() {
		return con;
	}

	public String getQuery() {
		return m_query;
	}

	public void getQuery(String query) {
		m_query = query;
	}

	public void setErrMsg(String str) {
		m_err_msg = str;
	}

	public String getErrMsg() {
		return m_err_msg;
	}

	public int getErrCode() {
		return m_err_code;
	}

	public void setErrCode(int code) {
		m_err_code = code;
	}

	public long getElapedTime() {
		return etime;
	}

	public long lastActiveTime() {
		return mLastActiveTime;
	}

	public boolean createConnection() {
        try {

            // Any previous connection is closed first, so calling this again replaces rather than
            // leaks the old one.
            close();

            // Loads the driver class so DriverManager can find it for the URL.
            Class.forName(m_driver);
            con = DriverManager.getConnection(m_manager, m_id, m_pass);
            return true;
        } catch (ClassNotFoundException e) {
            // The error text carries driver, URL and user for diagnosis but never the password.
            m_err_msg = "ClassNotFoundException " +
                    e.getMessage() + ":" + m_driver + ":" + m_manager + ":" + m_id + "]";
            return false;
        } catch (SQLException e) {
            m_err_msg = "SQLException [" +
                    e.getMessage() + ":" + m_driver + ":" + m_manager + ":" + m_id + "]";
            m_err_code = e.getErrorCode();
            return false;
        } catch (Exception e) {
            m_err_msg = "Exception [" +
                    e.getMessage() + ":" + m_driver + ":" + m_manager + ":" + m_id + "]";
            return false;
        }
    }

	/**
	 * Checks only that con is non-null, not that it is still open; as a side effect it writes the
	 * message callers will see.
	 */
	public boolean isValidConnection() {
		if(con == null) {
			m_err_msg = "Connection is null. you must create connection";
			return false;
		} else
			return true;
	}

	public boolean setAutoCommit(boolean b) {
		if(isValidConnection()==false) return false;


		try {
			con.setAutoCommit(b);
			return true;
		} catch (SQLException e) {
			m_err_msg = e.getMessage();
			m_err_code = e.getErrorCode();
			return false;
		} catch (Exception e) {
			m_err_msg = e.getMessage();
			return false;
		}
	}

	public boolean commit() {
		if(isValidConnection()==false) return false;


		try {
			con.commit();
			return true;
		} catch (SQLException e) {
			m_err_msg = e.getMessage();
			return false;
		} catch (Exception e) {
			m_err_msg = e.getMessage();
			return false;
		}
	}

	public boolean rollback() {
		if(isValidConnection()==false) return false;


		try {
			con.rollback();
			return true;
		} catch (SQLException e) {
			m_err_msg = e.getMessage();
			m_err_code = e.getErrorCode();
			return false;
		} catch (Exception e) {
			m_err_msg = e.getMessage();
			return false;
		}
	}

	public boolean close() {


		// Cleared before closing so lastActiveTime() reports 0 for a closed wrapper.
		mLastActiveTime = 0;

		try {

			if(con != null)
			{
				// Errors from con.close() are swallowed here, so the method returns true once it
				// reaches this point.
				try {

					con.close();

				} catch (Exception e) {
				}

			}
			return true;

		} catch (Exception e) {
			m_err_msg = e.getMessage();
			return false;
		}
	}


	// ---------------------------------------------------------------------------
	// DB Connection Refresh
	// ---------------------------------------------------------------------------
	String mQueryRefresh = "";
	public void setRefreshQuery(String s)
	{
		mQueryRefresh = s;
	}
	/**
	 * Sends a cheap query to keep the connection alive or to prove it works; the result is never
	 * read, only whether execution throws.
	 */
	public boolean refresh()
	{
		ResultSet rs=null;
		Statement stmt = null;


		if(isValidConnection()==false) return false;

		// Picks the query by substring of the lower-cased driver class name; for example
		// "com.mysql.jdbc.Driver" contains "mysql" and gets "select now()", while an unmatched
		// name gets the Oracle form.
		if(m_driver.toLowerCase().indexOf("oracle") >= 0)
			mQueryRefresh = "select sysdate from dual";
		else if(m_driver.toLowerCase().indexOf("micro") >= 0)
			mQueryRefresh = "select getdate()";
		else if(m_driver.toLowerCase().indexOf("mysql") >= 0)
			mQueryRefresh = "select now()";
		else	mQueryRefresh = "select sysdate from dual";

		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery(mQueryRefresh);
		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "]";
			m_err_code = e.getErrorCode();
			return false;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e.getMessage() + "]";
			return false;
		} finally {

			try	{	rs.close();	stmt.close();	} catch (Exception e){} 
		}

		return true;
	}


	// -------------------------------------------------------------------------------------------------
	// UPDATE, INSERT, DELETE
	// return : the update count, or ERROR (-1) on failure
	// -------------------------------------------------------------------------------------------------
	public int executeUpdate(String query) {
		// Runs one SQL statement through a fresh Statement and returns the driver's update count;
		// 0 is a valid success, and only ERROR (-1) means failure.
		Statement stmt=null;

		int update_cnt=0;

		if(isValidConnection()==false) return this.ERROR;

		try {
			stmt = con.createStatement();
			update_cnt = stmt.executeUpdate(query);
			m_err_code = this.NODATA;
			mLastActiveTime = System.currentTimeMillis();
			return update_cnt;
		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "] : " + query;
			m_err_code = e.getErrorCode();
			return this.ERROR;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e.getMessage() + "] : " + query;
			return this.ERROR;
		} finally {

			// The finally block closes the Statement on both the success and the failure path,
			// after the return value is already computed.
			if(stmt != null)
				try { stmt.close();} catch (Exception e){} 
		}

	}


	// -------------------------------------------------------------------------------------------------
	// Public PreparedStatement
	// -------------------------------------------------------------------------------------------------
	public PreparedStatement getPreparedStatement(String query)
	{
		// Returns an unexecuted statement that the caller owns and must close, for example with
		// close(PreparedStatement); null means failure, with the reason in m_err_msg.
		if(isValidConnection()==false) return null;

		try 
		{
			PreparedStatement pstmt = con.prepareStatement(query);
			return pstmt;
		} 
		catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "] : " + query;
			m_err_code = e.getErrorCode();
			return null;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e.getMessage() + "] : " + query;
			return null;
		}
	}


	// -------------------------------------------------------------------------------------------------
	// SELECT : returns each row as a Hashtable keyed by the upper-case column label
	// return  : 
	//			 Success -> List of rows
	//			 Fail	-> null
	public List select(String sql) {

		Statement stmt = null;
		ResultSet rs = null;
		Object obj_value = null;
		ResultSetMetaData rsmd =null;
		String[] columnName  = null;
		List ll = null;
		Hashtable h = null;

		if(isValidConnection()==false) return null;

		try 
		{
			// The timer wraps only executeQuery, so etime does not include the row-copying loop
			// below.
			etime = System.currentTimeMillis();

			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);

			etime = System.currentTimeMillis() - etime;
			mLastActiveTime = System.currentTimeMillis();

			rsmd = rs.getMetaData();
			columnName  = new String[rsmd.getColumnCount()];

			ll = new LinkedList();

			for (int i = 0; i < columnName.length; i++)
				columnName[i] = rsmd.getColumnLabel(i + 1);


			while (rs.next()) {
			
				h = new Hashtable();

				// Keys are upper-cased, so columns whose labels differ only in case collide and
				// the later column's value replaces the earlier one in that row.
				for (int i = 0; i < columnName.length; i++)
				{
					obj_value = rs.getObject(i+1);
					// Hashtable rejects null values, so SQL NULL is stored as the empty string;
					// callers cannot tell NULL from a real empty string.
					if(obj_value == null)
						h.put(columnName[i].toUpperCase(), "");
					else
						h.put(columnName[i].toUpperCase(), obj_value);
				}
				ll.add(h);
			}
			// An empty result gives an empty list, never null; null is returned only on failure.
			return ll;

		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e + "] : " + sql;
			m_err_code = e.getErrorCode();
			return null;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e + "] : " + sql;
			return null;
		} finally {
			if(rs != null)
			{
				try	{ rs.close();}	catch (Exception e){} 
			}

			if(stmt !=null)
			{
				try	{ stmt.close();}	catch (Exception e){} 
			}
		}

	}


   /**
    * Select Query
    * @param sql Sql
    * @return List<Hashtable<String, String>>
    *
    */
	public List<Hashtable<String, String> > selects(String sql) {

		// Same flow as select(String) but every value is stored as its toString() text and keys
		// come from getColumnName.
		Statement stmt = null;
		ResultSet rs = null;
		Object obj_value = null;

		ResultSetMetaData rsmd =null;
		String[] columnName  = null;
		List<Hashtable<String, String>> ll = null;
		Hashtable<String, String> h = null;

		if(isValidConnection()==false) return null;

		try 
		{

			etime = System.currentTimeMillis();

			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);

			etime = System.currentTimeMillis() - etime;
			mLastActiveTime = System.currentTimeMillis();

			rsmd = rs.getMetaData();
			columnName  = new String[rsmd.getColumnCount()];

			ll = new LinkedList();

			for (int i = 0; i < columnName.length; i++)
				columnName[i] = rsmd.getColumnName(i + 1);


			while (rs.next()) {
			
				h = new Hashtable();

				for (int i = 0; i < columnName.length; i++)
				{
					obj_value = rs.getObject(i+1);
					if(obj_value == null)
						h.put(columnName[i].toUpperCase(), "");
					else
						h.put(columnName[i].toUpperCase(), obj_value.toString());
				}
				ll.add(h);
			}
			return ll;

		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e + "] : " + sql;
			m_err_code = e.getErrorCode();
			return null;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e + "] : " + sql;
			return null;
		} finally {
			if(rs != null)
			{				
				try	{ rs.close();}	catch (Exception e){} 
			}			
			if(stmt !=null)
			{			
				try	{ stmt.close();}	catch (Exception e){} 
			}
		}

	}


	/**
	 * Select Query
	 * @param pstmt PreparedStatement
	 * @return List<Hashtable<String, String>>
	 *
	 */
	public List<Hashtable<String, String> > selects(PreparedStatement pstmt) {

		// Passes "" as the SQL text, so failure messages from this overload end with ": " and no
		// statement text.
		return selects(pstmt, "");
	}


	/**
	 * The sql argument is used only in error messages. Only the ResultSet is closed here; the
	 * caller keeps ownership of pstmt, which can be re-bound and run again.
	 */
	public List<Hashtable<String, String> > selects(PreparedStatement pstmt, String sql) {

		ResultSet rs = null;
		Object obj_value = null;

		ResultSetMetaData rsmd =null;
		String[] columnName  = null;
		List<Hashtable<String, String>> ll = null;
		Hashtable<String, String> h = null;

		if(isValidConnection()==false) return null;

		try 
		{
			etime = System.currentTimeMillis();

			rs = pstmt.executeQuery();

			etime = System.currentTimeMillis() - etime;
			mLastActiveTime = System.currentTimeMillis();

			rsmd = rs.getMetaData();
			columnName  = new String[rsmd.getColumnCount()];

			ll = new LinkedList();
			for (int i = 0; i < columnName.length; i++)
				columnName[i] = rsmd.getColumnName(i + 1);

			while (rs.next()) {
				h = new Hashtable();
				for (int i = 0; i < columnName.length; i++)
				{
					obj_value = rs.getObject(i+1);
					if(obj_value == null)		
						h.put(columnName[i].toUpperCase(), "");
					else if(obj_value instanceof byte[])
						h.put(columnName[i].toUpperCase(), new String((byte[])obj_value));
					else
						h.put(columnName[i].toUpperCase(), obj_value.toString());
				}
				ll.add(h);
			}
			return ll;
		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e + "] : " + sql;
			m_err_code = e.getErrorCode();
			return null;
		} catch (Exception e) {
			m_err_msg = "Exception ["+e+"] : " + sql;
			return null;
		} finally {
			if(rs != null)
			{
				try	{ rs.close();}	catch (Exception e){}
			}
		}
	}

	
	/**
	 * PreparedStatement version of select(String): raw column objects, "" for NULL, keys from
	 * getColumnName; ps stays open for the caller.
	 */
	public List select(PreparedStatement ps, String sql) {
		ResultSet rs = null;
		ResultSetMetaData rsmd =null;
		String[] columnName  = null;
		List ll = null;

		Hashtable h  = null;
		Object obj_value = null;

		if(isValidConnection()==false) return null;

			try{

				etime = System.currentTimeMillis();
				rs = ps.executeQuery();
				etime = System.currentTimeMillis() - etime;
				mLastActiveTime = System.currentTimeMillis();

				rsmd = rs.getMetaData();
				columnName  = new String[rsmd.getColumnCount()];
				ll = new LinkedList();

				for (int i = 0; i < columnName.length; i++)
					columnName[i] = rsmd.getColumnName(i + 1);

				while (rs.next()) {
					h = new Hashtable();
					for (int i = 0; i < columnName.length; i++)
					{
						obj_value = rs.getObject(i+1);
						if(obj_value == null)		
							h.put(columnName[i].toUpperCase(), "");
						else 			
							h.put(columnName[i].toUpperCase(), obj_value);
					}
					ll.add(h);
				}
				return ll;

			} catch (SQLException e) {
				m_err_msg = "SQLException [" + e + "] : " + sql;
				m_err_code = e.getErrorCode();
				return null;
			} catch (Exception e) {
				m_err_msg = "Exception [" + e + "] : " + sql;
				return null;
			} finally {
				if(rs != null)
					try { rs.close();
					} catch (Exception e){} 
			}
	}
	


	// -------------------------------------------------------------------------------------------------
	// S e l e c t Query : ResultSet and Statement
	// -------------------------------------------------------------------------------------------------
	public ArrayList executeQuery(String query) {
		ArrayList arr_res = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;

		if(isValidConnection()==false) return null;

		try {		
			stmt = con.createStatement();

			// Timing starts after createStatement, so etime measures only execution.
			etime = System.currentTimeMillis();
			rs = stmt.executeQuery(query);
			etime = System.currentTimeMillis() - etime;

			mLastActiveTime = System.currentTimeMillis();

			m_err_code = this.NODATA;
			arr_res.add(rs);
			arr_res.add(stmt);

			return arr_res;

		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "] : " + query;
			m_err_code = e.getErrorCode();
			// On failure the Statement is closed here because the caller receives null and has
			// nothing to close.
			if(stmt != null)
				try{ stmt.close(); }catch(Exception e1){}
			return null;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e.getMessage() + "] : " + query;
			if(stmt != null)
				try{ stmt.close(); }catch(Exception e1){}
			return null;
		}

	}

	// -------------------------------------------------------------------------------------------------
	// Select Query with PreparedStatement : ResultSet
	// -------------------------------------------------------------------------------------------------
	public ResultSet executeQuery(PreparedStatement pstmt) {

		// Skips isValidConnection, so it works on any statement; a null pstmt raises
		// NullPointerException, which the generic catch turns into a null return.
		try {
			etime = System.currentTimeMillis();
			// mLastActiveTime is stamped before execution, so unlike the other query methods it is
			// updated even when the query fails.
			mLastActiveTime = System.currentTimeMillis();

			return pstmt.executeQuery();

		} catch (SQLException e) {
			m_err_msg = "SQLException ["+e.getMessage()+"]";
			m_err_code = e.getErrorCode();
			return null;
		} catch (Exception e) {
			m_err_msg = "Exception ["+e.getMessage()+"] maybe preparedStatement is null";
			return null;
		} finally {
			// The finally block runs after executeQuery returns or throws, so etime becomes the
			// elapsed time in both cases.
			etime = System.currentTimeMillis() - etime;
		}
	}

	/**
	 * Same as the single-argument version, except that query is appended to error messages.
	 */
	public ResultSet executeQuery(PreparedStatement pstmt, String query) {

		try {
			etime = System.currentTimeMillis();
			mLastActiveTime = System.currentTimeMillis();
			return pstmt.executeQuery();

		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "] : " + query;
			m_err_code = e.getErrorCode();
			return null;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e.getMessage() + "] : maybe preparedstatement is null" + query;
			return null;
		} finally {
			etime = System.currentTimeMillis() - etime;
		}
	}

	// -------------------------------------------------------------------------------------------------
	// Update Query
	// -------------------------------------------------------------------------------------------------
	public int executeUpdate(PreparedStatement pstmt) {

		// Returns the driver's update count, or -1 (same value as ERROR) on failure; etime is
		// updated only on success.
		int update_cnt=0;

		try {
			etime = System.currentTimeMillis();

			update_cnt = pstmt.executeUpdate();

			etime = System.currentTimeMillis() - etime;
			mLastActiveTime = System.currentTimeMillis();
			m_err_code = this.NODATA;
			return update_cnt;
		} catch (SQLException e) {
			m_err_msg = "SQLException ["+e.getMessage()+"]";
			m_err_code = e.getErrorCode();
			return -1;
		} catch (Exception e) {
			m_err_msg = "Exception ["+e.getMessage()+"] maybe preparedstatement is null";
			return -1;
		}
	}

	/**
	 * Same as executeUpdate(PreparedStatement) except that query is appended to error messages.
	 */
	public int executeUpdate(PreparedStatement pstmt, String query) {

		int update_cnt=0;

		try {
			etime = System.currentTimeMillis();

			update_cnt = pstmt.executeUpdate();

			etime = System.currentTimeMillis() - etime;
			mLastActiveTime = System.currentTimeMillis();
			m_err_code = this.NODATA;
			return update_cnt;
		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "] : " + query;
			m_err_code = e.getErrorCode();
			return -1;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e.getMessage() + "] : maybe preparedstatement is null" + query;
			return -1;
		}
	}



	// -------------------------------------------------------------------------------------------------
	// set String 
	// -------------------------------------------------------------------------------------------------
	public boolean setString(int pos, String value, PreparedStatement pstmt, String query) {

		// Binds a 1-based parameter position; query serves only to label the error message.
		try {	
			pstmt.setString(pos, value);
			m_err_code = this.NODATA;			
			return true;
		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "] : " + query;
			m_err_code = e.getErrorCode();
			return false;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e.getMessage() + "] : " + query;
			return false;
		}
	}


	/**
	 * The int value is widened to long when bound.
	 */
	public boolean setLong(int pos, int value, PreparedStatement pstmt, String query) {

		try {	
			pstmt.setLong(pos, value);
			m_err_code = this.NODATA;			
			return true;
		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "] : " + query;
			m_err_code = e.getErrorCode();
			return false;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e.getMessage() + "] : " + query;
			return false;
		}
	}


	// -------------------------------------------------------------------------------------------------
	// get String : returns "" for a NULL column
	// -------------------------------------------------------------------------------------------------
	public String getString(ResultSet rs, int pos) {

		String temp = null;

		try {	
			// SQL NULL becomes "" while failure returns null, so callers can tell a missing value
			// from an error.
			temp = (rs.getString(pos) == null) ? "" : rs.getString(pos);
			return temp;

		} catch (SQLException e) {
			m_err_msg = "SQLException ["+e.getMessage()+"]";
			m_err_code = e.getErrorCode();
			return null;
		} catch (Exception e) {
			m_err_msg = "Exception ["+e.getMessage()+"]";
			return null;
		}
	}

	/**
	 * Following JDBC, SQL NULL reads as 0; -1 marks failure, so a stored -1 can only be told apart
	 * through m_err_msg.
	 */
	public int getInt(ResultSet rs, int pos) {

		try {	
			return rs.getInt(pos);
		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "]";
			m_err_code = e.getErrorCode();
			return -1;
		} catch (Exception e) {
			m_err_msg = "Exception [" +  e.getMessage() + "]";
			return -1;
		}
	}


	/**
	 * Maps ResultSet.next() to 1 for another row, 0 at the end and -1 on error, so loops should
	 * continue only while the result is 1.
	 */
	public int next(ResultSet rs) {

		boolean result = false;

		try {	
			result = rs.next();		
			return (result == false) ? 0 : 1;
		} catch (SQLException e) {
			m_err_msg = "SQLException [" + e.getMessage() + "]";
			m_err_code = e.getErrorCode();
			return -1;
		} catch (Exception e) {
			m_err_msg = "Exception [" + e.getMessage() + "]";
			return -1;
		}

	}

	/**
	 * Returns false both for a null argument and for a close that throws.
	 */
	public boolean close(ResultSet rs) {
		if(rs != null)
		{
			try{
				rs.close();	return true;
			}catch(Exception e){return false;}
		}
		return false;
	}

	public boolean close(Statement rs) {
		if(rs != null)
		{
			try{
				rs.close();	return true;
			}catch(Exception e){return false;}
		}
		return false;
	}

	public boolean close(PreparedStatement rs) {
		if(rs != null)
		{
			try{
				rs.close();	return true;
			}catch(Exception e){return false;}
		}
		return false;
	}


	/**
	 * Expects the list from executeQuery(String): ResultSet at index 0, Statement at index 1. It
	 * stops at the first close that fails and reports it in m_err_msg.
	 */
	public boolean close(ArrayList arr) {

		if(arr == null)
		{
			m_err_msg = "arr size : null";
			return false;
		}
		if(arr.size() < 2)
		{
			m_err_msg = "DB size : "+arr.size();
			return false;
		}
		if(!close((ResultSet)arr.get(0))){
			m_err_msg = "ResultSet err: ";
			return false;
		}

		if(!close((Statement)arr.get(1))){
			m_err_msg = "Statement err : ";
			return false;
		}

		return true;
	}

	public static void main ( String[] args ){
	}
}
