/*
 * Writes formatted log lines to a file whose directory and name may be SimpleDateFormat patterns,
 * so every write rebuilds the file name and reopens the file when that name changes. The level
 * methods (info, warn, error, debug) first pass the message to each chained Log through flooding
 * and redirectLog. They then filter by their own option bits and hand the text to write. Under the
 * instance lock, write stamps the time, rotates the file on a day change or size limit, appends
 * the bytes through a RandomAccessFile and can echo the line to stdout. The file size is tracked
 * in memory: the opened file's length plus each written message's byte count.
 */
package bririvio.logx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;

import bririvio.log.Logx;
import bririvio.util.Filex;
import bririvio.util.SpeedGun;
import bririvio.util.Timex;
import bririvio.util.Util;

public class Log {
	RandomAccessFile mRaf = null;
	String mFileFormat = "";
	String mPathFormat = "";
	boolean bUseFileFormat = false;
	boolean bUsePathFormat = false;
	boolean bUseTimeFormat = false;

	/**
	 * Appended after every message in write; both constructors take it from Util.getLineSeparator.
	 */
	String mLineSperator = null;

	/**
	 * Bit flags combined with | into mLogOption and mLogOptionRedirect; a level is enabled when
	 * its bit is set.
	 */
	public static final int L_INFO = 1;
	public static final int L_WARNING = 1<<1;
	public static final int L_ERROR = 1<<2;
	public static final int L_DEBUG = 1<<3;

	/**
	 * Not a level: when set in mLogOption, write also prints each finished line to System.out.
	 */
	public static final int L_CONSOLE = 1<<4;
	
	
	// options...	
	boolean bStandardErrorPrint = true;
	boolean bLocationHint = true;
	/**
	 * Used by isChangedDay, which returns null at once when either the path or the file name is a
	 * date pattern.
	 */
	boolean bUseDivideDay = false;
	SimpleDateFormat mSDFOfPath = null;
	SimpleDateFormat mSDFOfFile = null;
	SimpleDateFormat mSDFOfLine = null;
	long mCurFileSize = 0;
	long mMaxFileSize = 0x7FFFFFFF;
	String mSubPath = "";
	String mCurLogFileName = "";

	String mPrefixOfError = "[ERR]";
	String mPrefixOfWarning = "[WRN]";
	String mPrefixOfDebug = "[DEBUG]";
	
	/**
	 * Levels this log writes for its own calls; mLogOptionRedirect instead filters messages
	 * arriving from other logs through redirectLog.
	 */
	int mLogOption = L_INFO|L_WARNING|L_ERROR;
	int mLogOptionRedirect = L_INFO|L_WARNING|L_ERROR;
	
	Formatter mFormatter = new Formatter();

	/**
	 * A format containing a single quote is treated as a SimpleDateFormat pattern, since quotes
	 * are how such a pattern holds literal text; otherwise it is used as fixed text.
	 * mCurLogFileName is still empty after the setLog below, so the first write reopens the file
	 * and records its name.
	 */
	public Log(String path_format,String fname_format,String time_format)
	{
		mPathFormat = path_format.endsWith("\\")?path_format:path_format+"/";
		mFileFormat = fname_format;


		bUseFileFormat = (mFileFormat.indexOf("'") >= 0);
		bUsePathFormat = (mPathFormat.indexOf("'") >= 0);
		
		// A null or empty time format leaves lines without a timestamp.
		if (time_format == null )
		{
			bUseTimeFormat = false;
		}
		else if (time_format.length() < 1 )
		{
			bUseTimeFormat = false;
		}
		else
		{
			bUseTimeFormat = true;
		}
		

		if ( bUsePathFormat )
		{
			setPathFormat(mPathFormat);
		}

		if ( bUseFileFormat )
		{
			setFileFormat(mFileFormat);
		}

		if ( bUseTimeFormat )
		{
			setTimeFormat(time_format);
		}

		mLineSperator = Util.getLineSeparator();

		setLog(makeLogFileName(new Date()));
		
	}

	/**
	 * Never sets the pattern flags, so the path and file name are always used literally, with
	 * sub_path placed between them.
	 */
	public Log(String path_format,String fname_format,String time_format,String sub_path)
	{
		mPathFormat = path_format.endsWith("\\")?path_format:path_format+"/";
		mFileFormat = fname_format;

		if (time_format == null )
		{
			bUseTimeFormat = false;
		}
		else if (time_format.length() < 1 )
		{
			bUseTimeFormat = false;
		}
		else
		{
			bUseTimeFormat = true;
		}

		if ( bUseTimeFormat )
		{
			setTimeFormat(time_format);
		}

		mLineSperator = Util.getLineSeparator();

		setSubPath(sub_path);
		setLog(makeLogFileName(new Date()));
	}

	/**
	 * Joins path, "/" and file name. A date-pattern path replaces both the base path and mSubPath.
	 * With literal parts mPathFormat "logs/", mSubPath "a/" and mFileFormat "x.log", the result is
	 * "logs/a//x.log".
	 */
	String makeLogFileName(Date dd)
	{
		StringBuffer sb = new StringBuffer();
		if ( bUsePathFormat )
		{
			sb.append(mSDFOfPath.format(dd));
		}
		else
		{
			sb.append(mPathFormat);
			if (mSubPath.length() > 0 )
			{
				sb.append(mSubPath);
			}
		}

		sb.append("/");

		if ( bUseFileFormat )
		{
			sb.append(mSDFOfFile.format(dd));
		}
		else
		{
			sb.append(mFileFormat);
		}

		return sb.toString();
	}

	public void setStandardErrorPrintYN(boolean enabled)
	{
		bStandardErrorPrint = enabled;
	}

	public void setPrefixs(String prefix_of_error,String prefix_of_warning,String prefix_of_debug)
	{
		mPrefixOfDebug = prefix_of_debug;
		mPrefixOfError = prefix_of_error;
		mPrefixOfWarning = prefix_of_warning;
	}
	public void setLocationHintYN(boolean enabled)
	{
		bLocationHint =	enabled;
	}

	public void setDivideDayYN(boolean enabled)
	{
		bUseDivideDay = enabled;
	}

	public int getOptions()
	{
		return mLogOption;
	}
	
	public void setOption(int option)
	{
		mLogOption = option;
	}

	public int getOptionsRedirect()
	{
		return mLogOptionRedirect;
	}

	public void setOptionRedirect(int option)
	{
		mLogOptionRedirect = option;
	}

	public void setPathFormat(String path_format)
	{
		mSDFOfPath = new SimpleDateFormat(path_format);
	}
	public void setFileFormat(String fname_format)
	{
		mSDFOfFile = new SimpleDateFormat(fname_format);
	}	

	public void setTimeFormat(String time_format)
	{
		mSDFOfLine = new SimpleDateFormat(time_format);
	}
	
	/**
	 * Takes an int, so the limit can't go above the default of 0x7FFFFFFF bytes.
	 */
	public void setMaxFileSize(int size)
	{
		mMaxFileSize = size;
	}

	public void setSubPath(String path)
	{
		// Appends "/" unless the path ends with a backslash, so "a" becomes "a/" and "a/" becomes
		// "a//".
		mSubPath = path.endsWith("\\")?path:path+"/";
	}

	/**
	 * Closes any open handle, creates the parent directory and opens the file for appending. It
	 * returns false when the directory can't be made or the open throws, and write then drops the
	 * message.
	 */
	boolean setLog(String log_file)
	{
		int n_res = 0;
		File f = new File(log_file);

		try
		{
			if (mRaf != null )
			{
				mRaf.close();
			}

			n_res = Filex.makeDir((new File(log_file)).getParent());
			if ( n_res < 0 )
			{
				if (bStandardErrorPrint)
				{
					Util.log("make directory for log file fail. errcode=["+n_res+"]");
				}
				return false;
			}
			
			// Read before opening so the seek below lands after existing content and the size
			// checks count that content.
			mCurFileSize = f.length();
			mRaf = new RandomAccessFile(log_file,"rw");
			// append at the end of the current file
			mRaf.seek(mCurFileSize);
			return true;

		}
		catch (Exception e)
		{
			if (bStandardErrorPrint )
			{
				e.printStackTrace();
			}
			return false;
		}	
	}

	public void close()
	{
		// Locks the same monitor as write, so a close can't interleave with a write; the next
		// write reopens the file because mRaf is null.
		synchronized(this)
		{
			try
			{
				if (mRaf != null )
					mRaf.close();
	
				mRaf = null;
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Compares the current file's last-modified day with today, both as yyyyMMdd. It returns the
	 * file's day when they differ and null otherwise. write uses that day as the backup folder
	 * name.
	 */
	public String isChangedDay()
	{
		if ( bUseFileFormat )
			return null;


		if ( bUsePathFormat )
			return null;

		if (bUseDivideDay == false)
			return null;

		File file = new File(mCurLogFileName);

		String file_date = Timex.toFormat(file.lastModified(),"yyyyMMdd");
		String now_date = Timex.toFormat("yyyyMMdd");

		if (file_date.equals(now_date) )
			return null;
		else
			return file_date;
	}

	/**
	 * Rotation starts when the message would bring the file to the limit or beyond, e.g. size 100,
	 * message 30, limit 128 gives 130 >= 128, so true.
	 */
	boolean isMaxFileSize(int msg_size)
	{
		if (mCurFileSize + msg_size >= mMaxFileSize)
		{
			return true;
		}

		return false;
	}

	/**
	 * Copies the current file to the backup name, deletes it and reopens an empty file under the
	 * same name. On a copy failure the old handle is closed and the next write reopens it.
	 */
	void makeBackupFile(String backup_file_name)
	{
		try
		{
			int n_res = Filex.makeDir((new File(backup_file_name)).getParent());
			if ( n_res < 0 )
			{
				if (bStandardErrorPrint)
				{
					Util.log("make directory for log file fail. errcode=["+n_res+"]");
				}
				return ;
			}

			if (mRaf != null)
				mRaf.close();
			mRaf = null;
			
			byte[] buf = new byte[1024];
			FileInputStream fis = new FileInputStream(new File(mCurLogFileName));
			FileOutputStream fos = new FileOutputStream(new File(backup_file_name));
			int len ;
			while ((len = fis.read(buf)) > 0 )
			{
				fos.write(buf,0,len);
			}
			fis.close();
			fos.close();
			// start a fresh log file once the backup copy is done
			new File(mCurLogFileName).delete();
			setLog(mCurLogFileName);

		}
		catch(Exception e )
		{
			if (bStandardErrorPrint)
				e.printStackTrace();
		}
	}


	/**
	 * Logs that get a copy of each message passed to this log's level methods; addRedirectLog
	 * appends to it and nothing removes entries.
	 */
	ArrayList<Log> mLogChains = new ArrayList<Log>();

	public void addRedirectLog(Log log )
	{
		if (log != null)
			mLogChains.add(log);
	}

	/**
	 * Runs before the caller's own level check, so chained logs get the message even when this log
	 * filters that level; each chained log applies its own redirect mask.
	 */
	void flooding(int log_level,String log,Object... args)
	{
		Log chain = null;
		for (int i=0;i<mLogChains.size();i++)
		{
			chain = mLogChains.get(i);
			chain.redirectLog(log_level,log,args);
		}
	}
	
	/**
	 * Stack index 2 is the code that called warn, error or debug: index 0 is this method and index
	 * 1 the level method.
	 */
	public String  appendLocationHint(String prefix , String s )
	{
		StringBuffer sb = new StringBuffer();
		StackTraceElement[] arrs = null;


		arrs =  (new Exception()).getStackTrace();


		if (prefix != null ) sb.append(prefix);

		if (bLocationHint )
		{
		sb.append(arrs[2].getClassName());
		sb.append("(");
		sb.append(arrs[2].getMethodName());
		sb.append(":");
		sb.append(arrs[2].getLineNumber());
		sb.append(")");
		}

		sb.append(s);

		return sb.toString();
	}

	/**
	 * Index 4 skips this method, redirectLog, flooding and the source log's level method, landing
	 * on the code that logged the original message.
	 */
	public String  appendLocationHintRedirect(String prefix , Object s )
	{
		StringBuffer sb = new StringBuffer();
		StackTraceElement[] arrs = null;


		arrs =  (new Exception()).getStackTrace();


		if (prefix != null ) sb.append(prefix);

		if (bLocationHint )
		{
		sb.append(arrs[4].getClassName());
		sb.append("(");
		sb.append(arrs[4].getMethodName());
		sb.append(":");
		sb.append(arrs[4].getLineNumber());
		sb.append(")");
		}

		sb.append(s);

		return sb.toString();
	}

	
	
	public void warn(String log,Object... args)
	{
		flooding(L_WARNING,log,args);
		if ( (mLogOption&L_WARNING) == 0 )
			return;


		write(appendLocationHint(mPrefixOfWarning,log),args);		
	}
	public void error(String log,Object... args)
	{
		flooding(L_ERROR,log,args);

		if ( (mLogOption&L_ERROR) == 0 )
			return;

		write(appendLocationHint(mPrefixOfError,log),args);
	}

	public void debug(String log,Object... args)
	{
		flooding(L_DEBUG,log,args);
		if ( (mLogOption&L_DEBUG) == 0 )
			return;

		write(appendLocationHint(mPrefixOfDebug,log),args);
	}
	

	/**
	 * Info lines get no prefix and no location hint.
	 */
	public void info(String log,Object... args )
	{
		flooding(L_INFO,log,args);
		if ( (mLogOption&L_INFO) == 0 )
			return;
		
		write(log,args);		
	}


	/**
	 * The first matching bit, checked as debug, then error, then warning, picks the prefix; a
	 * level with none of these bits is written without one.
	 */
	public void redirectLog(int log_level,String log,Object... args)
	{

		if ( (mLogOptionRedirect&log_level) == 0 )
			return;


		String msg = null;

		if ((log_level&L_DEBUG)> 0)
			msg = appendLocationHintRedirect(mPrefixOfDebug,log);
		else if ((log_level&L_ERROR)> 0)
			msg = appendLocationHintRedirect(mPrefixOfError,log);
		else if ((log_level&L_WARNING)> 0)
			msg = appendLocationHintRedirect(mPrefixOfWarning,log);
		else
			msg = log;

		write(msg,args);
		

	}


	/**
	 * Holds the instance lock for the whole sequence: it resolves the file name, reopens if
	 * needed, adds the timestamp and line end, rotates if needed, then writes. A changed day backs
	 * the file up into a dated folder; otherwise the size limit may trigger rotation. Returns
	 * false on any exception, printing it only when standard error printing is on.
	 */
	boolean write(StringBuffer msg)
	{
		Date now = null;
		String full_file_name = null;

		try
		{
		synchronized(this)
		{
			now = new Date();
			full_file_name = makeLogFileName(now);

			// mRaf == null covers the first write after close or after a backup that left the
			// handle closed.
			if (!mCurLogFileName.equals(full_file_name) || mRaf == null)
			{
				if ( setLog(full_file_name) == false )
					return false;

				mCurLogFileName = full_file_name;
			}
			
			
			if (bUseTimeFormat)
				msg.insert(0,mSDFOfLine.format(now));

			msg.append(mLineSperator);


			String backup_file_name = "";
			
			String file_date = isChangedDay();
			if (file_date != null )
			{
				// The backup goes into a folder named after the file's last-modified day under the
				// literal base path, keeping the sub path and file name.
				backup_file_name = mPathFormat+"/"+file_date+"/"+mSubPath+mFileFormat;
			}
			else if (isMaxFileSize(msg.toString().getBytes().length))
			{
				// Size rotation keeps the same folder and adds a suffix from Timex.toFormat14 to
				// the current name.
				backup_file_name = mCurLogFileName+"."+Timex.toFormat14();
			}

			if (backup_file_name.length() > 0 )
			{
				makeBackupFile(backup_file_name);
			}

			
			mRaf.write(msg.toString().getBytes());
			// Counted with the same default-charset encoding used for the write, so the size
			// follows the bytes on disk.
			mCurFileSize += msg.toString().getBytes().length;

			if ((mLogOption&L_CONSOLE)>0)
			{
				System.out.print(msg.toString());
			}
		}

		return true;
		}
		catch(Exception e)
		{
			if (bStandardErrorPrint)
				Util.log("Log write fail. err=["+e.getMessage()+"]");
			
			return false;
		}
	}

	/**
	 * Passes an empty string as the only format argument.
	 */
	public void info(String log)
	{
		flooding(L_INFO,log);
		if ( (mLogOption&L_INFO) == 0 )
			return;
		
		write(log,"");
	}



	/**
	 * Fills each "{}" with the next argument, as Logx does.
	 */
	void write(String fmt,Object... args)
	{
		write(Logx.format(fmt,args));
	}



	/**
	 * Sets the raw bit mask, e.g. Log.L_ERROR|Log.L_CONSOLE.
	 */
	public void level(int level)
	{
		setOption(level);
	}

	/**
	 * Each name also enables every more severe level, and "WARN" equals "WARNING"; an unknown name
	 * leaves the mask unchanged.
	 */
	public void level(String level)
	{
		if ( "CONSOLE".equals(level) )
		{
			setOption(L_CONSOLE|L_INFO|L_WARNING|L_ERROR|L_DEBUG);
		}
		else if ( "DEBUG".equals(level))
		{
			setOption(L_INFO|L_WARNING|L_ERROR|L_DEBUG);
		}
		else if ( "INFO".equals(level) )
		{
			setOption(L_INFO|L_WARNING|L_ERROR);
		}
		else if ( "WARNING".equals(level) )
		{
			setOption(L_WARNING|L_ERROR);
		}
		else if ( "WARN".equals(level) )
		{
			setOption(L_WARNING|L_ERROR);
		}
		else if ( "ERROR".equals(level) )
		{
			setOption(L_ERROR);
		}
	}
	
	/**
	 * Same mapping as level, except an unknown name sets the mask to 0, which drops every
	 * redirected message.
	 */
	public void levelRedirection(String level)
	{
		if ( "CONSOLE".equals(level) )
		{
			setOptionRedirect(L_CONSOLE|L_INFO|L_WARNING|L_ERROR|L_DEBUG);
		}
		else if ( "DEBUG".equals(level))
		{
			setOptionRedirect(L_INFO|L_WARNING|L_ERROR|L_DEBUG);
		}
		else if ( "INFO".equals(level) )
		{
			setOptionRedirect(L_INFO|L_WARNING|L_ERROR);
		}
		else if ( "WARNING".equals(level) )
		{
			setOptionRedirect(L_WARNING|L_ERROR);
		}
		else if ( "WARN".equals(level) )
		{
			setOptionRedirect(L_WARNING|L_ERROR);
		}
		else if ( "ERROR".equals(level) )
		{
			setOptionRedirect(L_ERROR);
		}
		else
		{
			setOptionRedirect(0);
		}		
	}

	/** Main 
	 * @param args arguments
	 */
	public static void main(String[] args)
	{
		// Demo: one log with date-pattern path and name, one with fixed names and day rotation;
		// each call is timed with SpeedGun over 100 one-second passes.
		Log log= null;
		Log rlog = null;
		

		// The quoted parts are literal to SimpleDateFormat, so the folder changes each day and the
		// file name each minute.
		log = new Log("'d:\\log\\'yyyyMMdd'\\client'","'xx.log'.yyyyMMddHHmm","[HH:mm:ss:SSS]");

		rlog = new Log("d:\\log\\client","redirect.log","[HH:mm:ss:SSS]");

		rlog.setDivideDayYN(true);
		
		rlog.setOptionRedirect(Log.L_DEBUG|Log.L_WARNING|Log.L_INFO);

		int i = 0;
		long stime = System.currentTimeMillis();

		SpeedGun sg =new SpeedGun();

		for ( i = 0 ; i < 100 ; i++)
		{

			sg.start();
			log.debug("test[{}]{}","1",null);
			sg.stop();
			Util.llog(sg.getRunningTime());
			
			sg.start();
			log.error("this is [{}] \uc6b0\ub9ac\ub098\ub77c \ubf40\uc090 [{}] {} x {}",""+i,""+(i+10),"fdafdsa fdsa fdsa \u3139\u3147\u3134\u3141","fdafdsa fdsa fdsa \u3139\u3147\u3134\u3141");
			sg.stop();
			Util.llog(sg.getRunningTime());			
			
			sg.start();
			log.warn("this is [{}] \uc6b0\ub9ac\ub098\ub77c \ubf40\uc090 [{}] {} x {} ",""+i,""+(i+10),"fdafdsa fdsa fdsa \u3139\u3147\u3134\u3141","fdafdsa fdsa fdsa \u3139\u3147\u3134\u3141");
			sg.stop();
			Util.llog(sg.getRunningTime());


			sg.start();
			log.info("this is [{}] \uc6b0\ub9ac\ub098\ub77c \ubf40\uc090 [{}] {} x {}",""+i,""+(i+10),"fdafdsa fdsa fdsa \u3139\u3147\u3134\u3141","fdafdsa fdsa fdsa \u3139\u3147\u3134\u3141");
			sg.stop();
			Util.llog(sg.getRunningTime());

			sg.start();

			// Within 100 passes, i%100 is 0 only at i = 0.
			if ( (i%100) ==0) Util.llog("count="+i);

			Util.sleep(1000);
		}

		Util.log(""+(System.currentTimeMillis()-stime));


	}
}
