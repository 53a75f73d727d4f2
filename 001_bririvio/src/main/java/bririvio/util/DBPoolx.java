/*
 * Runs a JDBC connection pool as a background thread. Every owned connection is registered in
 * mPool with a DBInfo record, and idle ones also sit in freeConnections. Callers run init() to
 * load the driver and open minConn connections, then start the thread, borrow with getConnection
 * and hand back with freeConnection. Every 5 seconds the thread tops the pool up to minConn or
 * trims extras, and once a minute it probes each idle connection. release() moves inner_status to
 * 2, and the thread moves it to 3, after which it closes everything and exits.
 */
package bririvio.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DBPoolx extends Thread
{
	String mDriverName;
	Driver mDriver = null;
	
	String URL;
	String user;
	String password;
	int minConn;
	int maxConn;
	long max_duration_time = 5000; 
	String m_err_msg = "";
	// 1: running, 2: release requested, 3: closing all connections
	int inner_status = 1;
	long last_used_time = 0;
	String mLogFile = "dbpool.log";
	
	/**
	 * When true, getConnection opens a new connection whenever none is free, even past maxConn;
	 * when false, maxConn caps registered connections.
	 */
	boolean bUnlimitedConnection = true;
	
	/**
	 * Holds both borrowed and idle connections; freeConnection rejects any connection missing
	 * here.
	 */
	Hashtable<Connection,DBInfo> mPool = new Hashtable<Connection,DBInfo>();
	
	/**
	 * getConnection takes from index 0 and freeConnection appends, so idle connections cycle first
	 * in, first out.
	 */
	Vector<Connection> freeConnections = new Vector<Connection>();
	
	public DBPoolx(String driver,String db_url, String db_id, String db_pwd, int min,int max)
	{
		this.mDriverName = driver;
		this.URL = db_url;
		this.user = db_id;
		this.password = db_pwd;
		minConn = min;
		maxConn = max;
	}
	
	public void setMaxWhileTime(long dtime)
	{
		max_duration_time = dtime;
	}
	
	public void setUnlimitedConnection(boolean unlimited)
	{
		bUnlimitedConnection = unlimited; 
	}
	
	/**
	 * Opens minConn minus the current pool size connections (minConn 5, pool 3 opens 2) and
	 * returns false on the first failure. Each new connection gets a borrow time before
	 * freeConnection, because freeConnection only queues connections with mBorrowTime > 0. If the
	 * pool is larger than minConn, it borrows and closes idle connections (pool 8, minConn 5
	 * closes up to 3).
	 */
	boolean keepMinConnectionCount()
	{
		int count = mPool.size();
		
		Connection con = null;
		
		String module_name = Util.getMethodName("this");
		
		for(int i=0;i<minConn - count;i++)
		{
			con = newConnection(module_name);
			if(con == null)
			{
				return false;
			}
			
			update(con,module_name,System.currentTimeMillis(),0);
			
			freeConnection(con);
		}
		
		if(count <= minConn)
			return true;
		
		
		try
		{
			// needs to be removed.
			count = mPool.size();
			for(int i=0;i<count - minConn;i++)
			{
				if(freeConnections.size() <= 0)
					break;
				// Returns null once inner_status is no longer 1, which ends the trimming early.
				con = getConnection(module_name);
				if(con == null)
					return true;
				remove(con);
			}
		}
		catch(Exception e)
		{
			log(Util.getMethodName(this) + ">>" + e.getMessage());
		}

		return true;
	}

	public void run()
	{
		int con_num = 0;
		Connection con = null;
		Statement stmt = null;
		DBInfo dbinfo = null;
		
		Enumeration<Connection> keys = null;
		
	
		log("this is the log of BRIRIVIO Library DBPoolx.");
		
		log("the log is set as " + mLogFile);
		
		log("you can change the log file location and name using setLogFile function.");
	
	while(true)
	{
		// Closes every registered connection, borrowed ones included, then empties both
		// collections and returns, which ends the thread.
		if(inner_status == 3)
		{
			keys = mPool.keys();

			while(keys.hasMoreElements())
			{
				dbinfo = mPool.get(keys.nextElement());
				if(dbinfo == null)
					continue;
				
				try
				{
					dbinfo.mConn.close();
				}
				catch(SQLException e)
				{
					log("close fail. err=[" + e.getMessage() + "]");
				}
				
			}
			
			mPool.clear();
			
			freeConnections.clear();
			return;
		}
		else if(inner_status == 2)
		{
			// Only advances the status here, so the closing happens on the next pass, one 5-second
			// sleep later.
			inner_status = 3;
		}
		
		keepMinConnectionCount();
		
		Util.sleep(5000);
		
		// last_used_time records the last health check, which limits the probe to once per 60
		// seconds.
		if((System.currentTimeMillis() - last_used_time ) < 60000)
			continue;
		
		last_used_time = System.currentTimeMillis();
		
		// Counted up front, because each borrow takes from the head and each return appends, so
		// con_num rounds visit each idle connection once.
		con_num = freeConnections.size();
		
		for(int i=0;i<con_num;i++)
		{
			con = getConnection("dbmonitor");
			if(con == null)
			{
				break;
			}
			try
			{
				// Opening and closing a statement is the liveness probe; if it throws, the
				// connection is closed and unregistered.
				stmt = con.createStatement();
				stmt.close();
				
				// A borrow time of -1 leaves mBorrowTime as getConnection set it and records only
				// the check time.
				this.update(con, "dbmonitor", -1, System.currentTimeMillis());
			}
			catch(SQLException ex)
			{
				log("refresh fail. sql err=[" + ex.getMessage() + "]");
				remove(con);
			}
			catch(Exception e)
			{
				log("refresh fail. err=[" + e.getMessage() + "]");
				remove(con);
			}
			finally
			{
				try
				{
					if(stmt != null)
					{
						stmt.close();
					}
				}
				catch(SQLException e) {}
			}
			
			
			freeConnection(con);
		}
		
		log(getStatus());

	}//end of while
	
	}
	
	
	public String getErrMsg()
	{
		return m_err_msg;
	}

	
	/**
	 * Built as STATUS:max:min:total:free:lastCheck, for example "NORMAL:10:5:6:4:…"; ABNORMAL
	 * means fewer registered connections than minConn.
	 */
	public String getStatus()
	{
		String str_status = "";
		
		if(mPool.size() < minConn)
			str_status = "ABNORMAL";
		else
			str_status = "NORMAL";
		
		
		return str_status + ":" + maxConn + ":" + minConn + ":" + mPool.size() + ":" + freeConnections.size() + ":" + Timex.toFormat14(last_used_time) ; 
	}
	
	public int getInnerStatus()
	{
		return inner_status;
	}
	
	public void setInnerStatus(int status)
	{
		this.inner_status = status;
	}
	
	public String getPoolInfo()
	{
		String res = "";
		DBInfo dbinfo = null;
		Enumeration<Connection> keys = mPool.keys();

		while(keys.hasMoreElements())
		{
			dbinfo = mPool.get(keys.nextElement());
			if(dbinfo == null)
				continue;
			
			res = res + dbinfo.toString() + "\n";
		}
		
		return res;
	}
	
	/**
	 * Closes and unregisters the connection but leaves freeConnections alone, so callers pass
	 * connections that are not in the free list.
	 */
	private void remove(Connection connection)
	{
		DBInfo dbinfo = null;
		
		if(connection == null)
			return;
		
		dbinfo = mPool.get(connection);
		if(dbinfo == null)
		{
			log("remove fail. connection=[" + connection + "] is not registered");
			return;
		}
		
		try
		{
			connection.close();
		}
		catch(Exception e)
		{
			log(dbinfo.toString() + " close fail. err=[" + e.getMessage() + "]" ) ;
		}
		
		mPool.remove(connection);
		
		
	}
	
	/**
	 * Probes the connection, stamps its use time, and rolls back uncommitted work with auto-commit
	 * restored so the next borrower starts clean. A failure closes the connection. mBorrowTime of
	 * zero means it was already returned, so a second return drops it from the free list and
	 * closes it instead of queueing a duplicate.
	 */
	public void freeConnection(Connection connection)
	{
		Statement stmt = null;
		boolean connection_ok = true;
		DBInfo dbinfo = null;
		
		if(connection == null)
			return;
		
		dbinfo = mPool.get(connection);
		if(dbinfo == null)
		{
			log("connection=[" + connection + "] is not registered");
			remove(connection);
			return;
		}
		
		try
		{
			 stmt = connection.createStatement();
			 stmt.close();
			 
			 dbinfo.mUsedTime = System.currentTimeMillis();

			 if(!connection.getAutoCommit())
			 {
				connection.rollback();
				connection.setAutoCommit(true);
			 }
			
		}
		catch(Exception e)
		{
			log(dbinfo.toString() + " has err=[" + e.getMessage() + "]") ;
			connection_ok =false;
		}
		finally
		{
			try
			{
				stmt.close(); stmt = null;
			}
			catch(Exception e) {}
		}
		
		if(!connection_ok)
		{
			remove(connection);
			return;
		}

		if(dbinfo.mBorrowTime > 0)
		{
			dbinfo.mBorrowTime = 0;
			dbinfo.mModuleName = "";
			freeConnections.add(connection);
		}
		else
		{
			log(dbinfo.toString() +  " is already in freeconnections."  + connection) ;
			freeConnections.remove(connection);
			remove(connection);
		}
	}

	public Connection getConnection()
	{
		Exception ex = new Exception();
		// Index 1 skips this method's own frame, so the element names whoever called
		// getConnection(). That caller is recorded as the module name.
		StackTraceElement element = ex.getStackTrace()[1];
		return getConnection(element.toString());
	}

	// connection method cannot be used in the release statement.
	public Connection getConnection(String module_name)
	{
		Connection connection = null;
		
		if(inner_status != 1)
		{
			m_err_msg = "pool inner status abnormal";
			log("getConnection fail. err=[" + m_err_msg + "]");
			return null;
		}
		
		synchronized(freeConnections)
		{

			if(freeConnections.size() > 0)
			{
				connection = freeConnections.remove(0);
			}
			else if(bUnlimitedConnection==true)
			{
				connection = newConnection(module_name);
			}
			else if(maxConn > mPool.size())
			{
				connection = newConnection(module_name);
			}
			else
			{
				m_err_msg = "exceed max connections. used=[" + mPool.size() + "] free=[" + freeConnections.size() + "] max=[" + maxConn + "]";
				log(m_err_msg);
				return null;
			}
		}
		
		if(connection != null)
			update(connection,module_name,System.currentTimeMillis(),-1);
			
		return connection;
	}

	/**
	 * A null module name or a negative time leaves that field unchanged, so callers pass -1 for
	 * fields they do not set; returns false for unregistered connections.
	 */
	private boolean update(Connection con, String module_name, long borrow_time, long use_time)
	{
		DBInfo dbinfo = mPool.get(con);
		
		if(dbinfo == null)
		{
			log("update fail. connection=[" + con + "] is not registered.");
			return false;
		}
		
		if(module_name != null)
		{
			dbinfo.mModuleName = module_name;
		}

		if(borrow_time >= 0)
		{
			dbinfo.mBorrowTime = borrow_time;
		}
		
		if(use_time >= 0)
		{
			dbinfo.mUsedTime = use_time;
		}
		
		return true;
	}
	
	/**
	 * Connects without credentials when user is null. A pool already above maxConn is only logged,
	 * not refused. On SQLException it returns null and leaves the message in m_err_msg.
	 */
	private Connection newConnection(String module_name)
	{
		Connection connection = null;
		DBInfo dbinfo = null;
		try{
			if(user == null)
			{
				connection = DriverManager.getConnection(URL);
			}
			else
			{
				connection = DriverManager.getConnection(URL,user,password);
			}

			m_err_msg = "";
			
			if(mPool.size() > maxConn)
			{
				log("mn=[" + module_name + "] too many connection max=[" + maxConn + "] total=[" + mPool.size() + "] free=[" + freeConnections.size() + "]");
			}
			
			dbinfo = new DBInfo();
			dbinfo.mConn = connection;
			dbinfo.mModuleName = module_name;
			dbinfo.mBorrowTime = 0;
			dbinfo.mUsedTime = 0;
			
			mPool.put(connection,dbinfo);
			
			return connection;
		}
		catch(SQLException e)
		{
			m_err_msg = Util.getMethodName(this) + ">>" + e.getMessage();
			log(m_err_msg);
			return null;
		}
	}

	/**
	 * Only flags the request: getConnection refuses at once, while closing waits for the run loop.
	 */
	public void release()
	{
		this.inner_status = 2;
	}


	public void setLogFile(String file)
	{
		mLogFile = file;
	}

	/**
	 * Must succeed before borrowing. On false, m_err_msg holds the driver or connection error.
	 */
	public boolean init()
	{
		if(!loadDriver())
		{
			return false;
		}
		
		if(!keepMinConnectionCount())
		{
			return false;
		}
	
		return true;
	}
	
	/**
	 * Instantiates the named driver class reflectively and registers that instance with
	 * DriverManager.
	 */
	boolean loadDriver()
	{
		try
		{
			mDriver = (Driver)Class.forName(mDriverName).newInstance();		
			DriverManager.registerDriver(mDriver);
			return true;
		}
		catch(Exception e)
		{
			m_err_msg = e.getMessage();
			log("loadDriver fail. err=[" + e.getMessage()+"]");
			return false;
		}
	}

String LF = Util.getLineSeparator();

/**
 * Appends by seeking to the file's end; the file name adds the day as yyyyMMdd, giving one log per
 * day. Any I/O failure prints the line to standard output instead. The cleanup ignores exceptions
 * because the lock or file may never have been obtained.
 */
private void log(String message)
{
	RandomAccessFile raf = null;
	FileChannel fc = null;
	FileLock fl = null;
	
	String msg = "[" + Timex.toFormat("HH:mm:ss:SSS") + "]" + message + LF;
	
	try
	{
		File f = new File(mLogFile + Timex.toFormat("yyyyMMdd") + ".log");
		raf = new RandomAccessFile(f,"rw");
		fc = raf.getChannel();
		fl = fc.tryLock();
		raf.seek(f.length());
		raf.write(msg.getBytes());
	}
	catch(Exception e)
	{
		System.out.println(msg);
	}
	finally
	{
		try
		{
			fl.release();
		}
		catch(Exception e)
		{

		}

		try
		{
			raf.close();
		}
		catch(Exception e)
		{

		}
	}
}

}
