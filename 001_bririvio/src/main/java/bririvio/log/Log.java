/*
 * Appends timestamped lines to a log file whose name is built from a date pattern, so a new file
 * is opened when the formatted name changes. warning, error and debug add a prefix and can add a
 * caller location. They then check the option mask and pass the text to write. log skips the
 * prefix and location. write resolves the file name, reopens through setLog when needed, writes
 * the line and can echo it to standard output. The shared file handle and current name are updated
 * only inside write's lock.
 */
package bririvio.log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import bririvio.util.Filex;
import bririvio.util.Util;

public class Log {


	RandomAccessFile mRaf = null;
	String mFileName = "";
	String mLogPath = "";

	String mLineSperator = null;
	/**
	 * Bit flags for mLogOption, each a distinct power of two, so they can be combined by adding.
	 */
	public static final int L_LOG = 1;
	public static final int L_WARNING = 2;
	public static final int L_ERROR = 4;
	public static final int L_DEBUG = 8;
	public static final int L_CONSOLE = 16;

	
	boolean bStandardErrorPrint = true;			// 내부에서 파일 로그 기록 중 에러 발생시 System.err/out 에 쓰기 YN 
	boolean bLocationHint = true;

	
	SimpleDateFormat mSDFOfFile = null;
	SimpleDateFormat mSDFOfLine = null;

	String mCurLogFileName = "";
	
	String mPrefixOfError = "[ERR]";			// 로그 prefix 표기을 위해 
	String mPrefixOfWarning = "[WRN]";			// 로그 prefix 표기을 위해
	String mPrefixOfDebug = "[DBG]";			// 로그 prefix 표기을 위해
	
	/**
	 * The default is 4+2+1 = 7: error, warning and plain log lines are written, while debug and
	 * console echo stay off.
	 */
	int mLogOption = L_ERROR + L_WARNING + L_LOG;

	
	public Log(String path, String fname, String fileFormat, String timeFormat ) {
		mLogPath 	= path;
		mFileName 	= fname;


		if ( fileFormat == null || fileFormat.length() == 0 ) {
			setFileFormat("yyyyMMdd'.log'");
		} else {
			setFileFormat(fileFormat);
		}

		if ( timeFormat == null || timeFormat.length() == 0 )
			setTimeFormat("[HH:mm:ss]");	
		else
			setTimeFormat(timeFormat);	


		mLineSperator = Util.getLineSeparator();


		// With path ".", name "momo" and the default pattern, this gives "./momo" followed by the
		// yyyyMMdd digits and ".log".
		String full_file_name = mLogPath + "/" + mFileName + mSDFOfFile.format(new Date());
		
		setLog(full_file_name);		
		
	}

	// 내부에서 파일 로그 기록에 오류 발생시 표준 출력으로 알림 여부
	public void setStandardErrorPrintYN(boolean b) {
		bStandardErrorPrint = b;		
	}
	
	// 접두사 
	public void setPrefixs(String prefix_of_error, String prefix_of_warning, String prefix_of_debug) {
		mPrefixOfDebug 	 = prefix_of_debug;
		mPrefixOfError 	 = prefix_of_error;
		mPrefixOfWarning = prefix_of_warning;		
	}

	
	// 로그 호출 메서드의 위치 힌트 추가
	public void setLocationHintYN(boolean b) {
		bLocationHint = b;
		
	}

	
	public int getOptions() {
		return mLogOption;
	}
	
	public void setOption(int n) {
		mLogOption = n;
	}
	
	
	// 파일명 format 변경
	public void setFileFormat(String fileformat) {
		mSDFOfFile = new SimpleDateFormat(fileformat);				
	}
	public void setTimeFormat(String timeformat) {
		mSDFOfLine = new SimpleDateFormat(timeformat);		
	}

	
	/**
	 * Closes any open file and creates the parent directory. It returns false if Filex.makeDir
	 * reports a negative code or an exception is raised, otherwise it opens the file read-write.
	 */
	public boolean setLog(String log_file) {
		int n_res =0;
		File f = new File(log_file);
		
		try {
			if ( mRaf != null)
				mRaf.close();
			
			n_res = Filex.makeDir( new File(log_file).getParent());
			if ( n_res < 0 ) {
				if ( bStandardErrorPrint ) Util.log("make directory for log file fail. errcode=[" + n_res + "]");
				return false;
			}
			

			mRaf = new RandomAccessFile(log_file, "rw");
			// Seeking to the existing length makes new lines append instead of overwriting earlier
			// content.
			mRaf.seek(f.length());
			return true;
		}
		catch(Exception e) {
			e.printStackTrace(); 
			if ( bStandardErrorPrint ) e.printStackTrace();
			
		}
		return false;
	}		

	/**
	 * Frame 0 is this method and frame 1 is warning, error or debug, so frame 2 is the code that
	 * called them. The hint is only accurate when called through those three.
	 */
	public String appendLocationHint(Object s) {
		String msg = null;
		StackTraceElement[] arrs = null;
		arrs = new Exception().getStackTrace();
		msg = arrs[2].getClassName() + "." + arrs[2].getMethodName() + ">>" + s;
		return msg;
	}
	
	public boolean warning(Object s) {
		String msg = null;
		
		// The location hint is built before the mask check, so a filtered-out message still pays
		// for the stack walk.
		if ( bLocationHint ) msg =  appendLocationHint(s);
		else msg = "" + s;

		// A level disabled in the mask reports true, as if written.
		if ( (mLogOption & L_WARNING) == 0 ) return true;
		return write(mPrefixOfWarning + msg);
	}
	public boolean error(Object s) {
		String msg = null;
		if ( bLocationHint ) msg = appendLocationHint(s);
		else msg = "" + s;

		if ( (mLogOption & L_ERROR) == 0 ) return true;
		return write(mPrefixOfError + msg);
	}
	public boolean debug(Object s) {
		String msg = null;
		if ( bLocationHint ) msg = appendLocationHint(s);
		else msg = "" + s;

		if ( (mLogOption & L_DEBUG ) == 0 ) return true;
		return write(mPrefixOfDebug + msg);
	}	
	public boolean log(Object s) {
		if ( (mLogOption & L_LOG) == 0 ) return true;
		return write(""+s);
	}
	
	/**
	 * Serializes the file-name check, reopen and write, because SimpleDateFormat is not
	 * thread-safe and the handle may be swapped.
	 */
	boolean write(Object msg) {		
		Date now = null;
		String full_file_name = null;
		try {
			
			synchronized(mSDFOfLine) {
				now = new Date();
				full_file_name = mLogPath + "/" + mFileName + mSDFOfFile.format(now);
				
				// mCurLogFileName starts empty, so the first write opens the file again. Later
				// writes reopen only when the formatted name changes.
				if ( !mCurLogFileName.equals(full_file_name) ) {
					if ( !setLog(full_file_name) ) return false;
					mCurLogFileName = full_file_name;
				}
				// getBytes uses the platform default charset.
				mRaf.write( (mSDFOfLine.format(now) + msg + mLineSperator ).getBytes());
				if ( (mLogOption & L_CONSOLE) > 0 ) System.out.print( mSDFOfLine.format(now) + msg + mLineSperator );
				
				
			}
			return true;
		}
		catch(Exception e) {
			if ( bStandardErrorPrint ) Util.log("Log write fail. err=[" + e.getMessage() +"]");
		}
		return false;
	}




	
	
	/**
	 * Demo: writes ten rounds of the four levels one second apart, with a dash-separated daily
	 * file name.
	 */
	public static void main(String [] args)  {
		Log log = null;
		
		
		log = new Log(".", "momo", "yyyy'-'MM'-'dd'.log'","[HH:mm:ss:SSS]");

		long stime = System.currentTimeMillis();
		for ( int i=0; i<10; i++) {
			log.log(i);
			log.error(i);
			log.warning(i);
			log.debug(i);
			
			Util.sleep(1000);
			
			
		}
		
		Util.log("" + (System.currentTimeMillis() - stime));
		
		
	
	}


}
