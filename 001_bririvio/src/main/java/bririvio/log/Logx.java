/*
 * A file logger whose directory and file names may be date patterns. It formats "{}" placeholders,
 * rotates the file into a backup on a day change or size limit, and forwards every message to
 * chained Logx instances. warn, error, debug and info first hand the raw text to the chain, then
 * check this instance's mask and build the prefixed text. They then go through the generic write
 * and format, and end in write(StringBuffer). That final step, locked on this, resolves the file
 * name, reopens it if needed, adds the timestamp, decides on backup, writes, and tracks the file
 * size. Each chained logger filters incoming messages by its own redirect mask.
 */
package bririvio.log;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import bririvio.util.Filex;
import bririvio.util.SpeedGun;
import bririvio.util.Time;
import bririvio.util.Util;

public class Logx {


	RandomAccessFile mRaf = null;		// log 파일을 쓰기 위함
	String mFileFormat = "";
	String mPathFormat = "";
	/**
	 * Set by the first constructor: a format is treated as a SimpleDateFormat pattern only if it
	 * contains a single quote.
	 */
	boolean 			bUseFileFormat = false;
	boolean 			bUsePathFormat = false;
	boolean			bUseTimeFormat = false;

	String mLineSperator = null;
	public static final int L_INFO = 1;
	public static final int L_WARNING = 2;
	public static final int L_ERROR = 4;
	public static final int L_DEBUG = 8;
	public static final int L_CONSOLE = 16;

	
	boolean bStandardErrorPrint = true;			// 내부에서 파일 로그 기록 중 에러 발생시 System.err/out 에 쓰기 YN 
	boolean bLocationHint = true;
	boolean bUseDivideDay = false;
	
	SimpleDateFormat mSDFOfPath = null;
	SimpleDateFormat mSDFOfFile = null;
	SimpleDateFormat mSDFOfLine = null;

	/**
	 * Starts at the existing file length in setLog and grows by the byte length of each written
	 * line.
	 */
	long mCurFileSize = 0;		// write line의 사이즈도 체크해야 하므로 long
	long mMaxFileSize = Integer.MAX_VALUE;
	String mSubPath = "";

	String mCurLogFileName = "";
	
	String mPrefixOfError = "[ERR]";			// 로그 prefix 표기을 위해 
	String mPrefixOfWarning = "[WRN]";			// 로그 prefix 표기을 위해
	String mPrefixOfDebug = "[DEBUG]";			// 로그 prefix 표기을 위해
	
	int mLogOption = L_ERROR + L_WARNING + L_INFO;
	/**
	 * Mask applied by redirectLog when another Logx forwards a message here; separate from
	 * mLogOption.
	 */
	int mLogOptionRedirect = L_ERROR + L_WARNING + L_INFO;

	public Logx(String path_format, String fname_format, String time_format ) {
		
		
		mPathFormat =  (path_format.endsWith("\\") )?path_format:path_format + File.separator ;
		mFileFormat = fname_format;
		
		// For example "'xx.log'.yyyyMMddHHmm" contains a quote and becomes a pattern, giving
		// "xx.log." plus twelve digits, a new file each minute; "redirect.log" has no quote and is
		// used as is.
		bUseFileFormat = mFileFormat.indexOf("'") >= 0;
		bUsePathFormat = mPathFormat.indexOf("'") >= 0;

		
		if ( time_format == null) 		bUseTimeFormat = false;
		else if ( time_format.length()< 1 )  bUseTimeFormat = false;
		else 							bUseTimeFormat = true;

		if ( bUsePathFormat ) setPathFormat(mPathFormat);
		if ( bUseFileFormat ) setFileFormat(mFileFormat);
		if ( bUseTimeFormat) setTimeFormat(time_format);
		
		mLineSperator = Util.getLineSeparator();

		
		setLog(makeLogFileName(new Date()));		
	}

	/**
	 * Leaves bUsePathFormat and bUseFileFormat false, so both formats are used as literal text,
	 * with the sub path inserted between them.
	 */
	public Logx(String path_format, String fname_format, String time_format, String sub_path ) {
		
		
		mPathFormat =  (path_format.endsWith("\\") )?path_format:path_format + File.separator ;
		
		mFileFormat = fname_format;

		if ( time_format == null) 		bUseTimeFormat = false;
		else if ( time_format.length()< 1 )  bUseTimeFormat = false;
		else 							bUseTimeFormat = true;

		if ( bUseTimeFormat) setTimeFormat(time_format);
		
		mLineSperator = Util.getLineSeparator();

		
		setSubPath(sub_path);
		setLog(makeLogFileName(new Date()));
		
	}
	
	
	/**
	 * With a path pattern, the formatted path is used and the sub path is skipped. Otherwise the
	 * literal path plus any sub path is used. A separator and then the formatted or literal file
	 * name follow.
	 */
	String makeLogFileName(Date dd) {
		StringBuffer sb = new StringBuffer();
		
		if ( bUsePathFormat ) sb.append(mSDFOfPath.format(dd));
		else  {
			sb.append(mPathFormat);
			if ( mSubPath.length() > 0 )  sb.append(mSubPath);
		}
		sb.append(File.separator);
		
		if ( bUseFileFormat ) sb.append(mSDFOfFile.format(dd));
		else					sb.append(mFileFormat);
		
		return sb.toString();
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

	
	public void setDivideDayYN(boolean b) {
		bUseDivideDay = b;
	}

	
	
	public int getOptions() {
		return mLogOption;
	}
	
	public void setOption(int n) {
		mLogOption = n;
	}
	
	public int getOptionsRedirect() {
		return mLogOptionRedirect;
	}
	
	public void setOptionRedirect(int n) {
		mLogOptionRedirect = n;
	}
	
	// 경로 format 변경
	public void setPathFormat(String pathformat) {
		mSDFOfPath = new SimpleDateFormat(pathformat);				
	}
	
	// 파일명 format 변경
	public void setFileFormat(String fileformat) {
		mSDFOfFile = new SimpleDateFormat(fileformat);				
	}
	// 라인 기록단위 format 변경
	public void setTimeFormat(String timeformat) {
		mSDFOfLine = new SimpleDateFormat(timeformat);		
	}
	
	/**
	 * Size limit in bytes checked by isMaxFileSize before each write; defaults to
	 * Integer.MAX_VALUE.
	 */
	public void setMaxFileSize(int size) {
		mMaxFileSize = size;
	}

	
	public void setSubPath(String path) {
		mSubPath = ( path.endsWith("\\") )?path:path + File.separator ;		
	}
	
	
	/**
	 * Besides reopening, resets mCurFileSize to the file's current length so size-based rotation
	 * counts existing content.
	 */
	boolean setLog(String log_file) {
		int n_res =0;
		File f = new File(log_file);
		
		try {
			if ( mRaf != null)	mRaf.close();
			
			n_res = Filex.makeDir( new File(log_file).getParent());
			if ( n_res < 0 ) {
				if ( bStandardErrorPrint ) Util.log("make directory for log file fail. errcode=[" + n_res + "]");
				return false;
			}
			
			mCurFileSize = f.length();
			mRaf = new RandomAccessFile(log_file, "rw");
			mRaf.seek(mCurFileSize);		// 이어쓰기 위해

			return true;
		}
		catch(Exception e) {
			if ( bStandardErrorPrint ) e.printStackTrace();
			
		}
		return false;
	}
	
	
	/**
	 * Clearing mRaf makes the next write reopen the file, since write also reopens when the handle
	 * is null.
	 */
	public void close() {
		synchronized(this) {
			try {
				if ( mRaf != null) mRaf.close();
				mRaf = null;				
			} catch(Exception e) {			
			}
		}
		
	}
	

	/**
	 * yyyyMMdd formatter used both to compare file and current days and as the suffix of
	 * size-based backups.
	 */
	Time mTime14 = new Time("yyyyMMdd");
	/**
	 * Returns the file's last-modified day when it differs from today, else null. Day splitting
	 * applies only when neither name is a pattern and setDivideDayYN(true) was called.
	 */
	public String isChangedDay() {
		if ( bUseFileFormat ) return null;		// 외부적으로 네이밍을 지정할 때는 패스 !!
		if ( bUsePathFormat ) return null;		// 외부적으로 네이밍을 지정할 때는 패스 !!
		if ( !bUseDivideDay ) return null;

		
		File file = new File(mCurLogFileName);
		String file_date = mTime14.toFormat(file.lastModified());
		String now_date = mTime14.toFormat();
		
		if ( file_date.equals(now_date))		 return null;
		else									return file_date;
		
	}
	
	/**
	 * For example, with a limit of 1000, 990 bytes written and a 10-byte line, 1000 >= 1000 is
	 * true, so rotation happens before the line is written.
	 */
	boolean isMaxFileSize(int msg_size) {
		if (mCurFileSize + msg_size >= mMaxFileSize)  return true;
		return false;
	}
	
	
	/**
	 * The current file is renamed only if it exists and the backup name is still free. setLog then
	 * reopens the original name, and after a rename its size restarts from zero.
	 */
	void makeBackupFile(String backup_file_name) {
		try {
			File move_file = new File(backup_file_name);
			
			int n_res = Filex.makeDir( move_file.getParent());
			if ( n_res < 0 ) {
				if ( bStandardErrorPrint ) Util.log("make directory for log file fail. errcode=[" + n_res + "]");
				return ;
			}
			if ( mRaf != null ) mRaf.close();
			mRaf = null;
			File file = new File(mCurLogFileName);
			if ( file.exists()  &&   !move_file.exists() && !file.renameTo(move_file) ) {
				if ( bStandardErrorPrint ) Util.log("{} file rename fail", move_file.getCanonicalPath());
			}
			setLog(mCurLogFileName);
		} catch(Exception e) {
			if ( bStandardErrorPrint ) e.printStackTrace();
		}
	}
	
	//----------------------------------------
	// 리다이렉트 로그 체인 : 같은 로그를 연결된 Logx 에도 기록
	//----
	ArrayList<Logx> mLogChains = new ArrayList<Logx>();
	public void addRedirectLogx(Logx log) {
		if ( log != null)
			mLogChains.add(log);
	}
	/**
	 * Runs before this instance's own mask check, so chained loggers receive even levels this one
	 * drops. Each chained logger decides by its own redirect mask.
	 */
	void flooding(int log_level, String log, Object... args) {
		Logx l = null;
		for (int i=0; i<mLogChains.size();i++ ) {
			l = mLogChains.get(i);
			
			l.redirectLog(log_level, log, args);
		}
	}
	//----------------------------------------
	
	public String appendLocationHint(String prefix, String s) {
		StringBuffer sb = new StringBuffer();
		StackTraceElement[] arrs = null;
		arrs = new Exception().getStackTrace();

		if ( prefix != null ) sb.append(prefix);
		if ( bLocationHint ) {
			sb.append(arrs[2].getClassName()) ;
			sb.append("(");
			sb.append(arrs[2].getMethodName());
			sb.append(":");
			sb.append(arrs[2].getLineNumber());
			sb.append(")");
		}
		sb.append(s);
		return sb.toString();
	}

	// redirect 경로는 호출 깊이가 두 단계 더 깊어서 arrs[4] 를 사용
	public String appendLocationHintRedirect(String prefix, String s) {
		StringBuffer sb = new StringBuffer();
		StackTraceElement[] arrs = null;
		arrs = new Exception().getStackTrace();

		if ( prefix != null ) sb.append(prefix);
		if ( bLocationHint ) {
			sb.append(arrs[4].getClassName()) ;
			sb.append("(");
			sb.append(arrs[4].getMethodName());
			sb.append(":");
			sb.append(arrs[4].getLineNumber());
			sb.append(")");
		}
		sb.append(s);
		return sb.toString();
	}

	
	
	public void warn(String log, Object... args) {
		flooding(L_WARNING, log, args);
		if ( (mLogOption & L_WARNING) == 0 ) return;
		write(appendLocationHint(mPrefixOfWarning, log), args);
	}
	public void error(String log, Object... args) {
		flooding(L_ERROR, log, args);
		if ( (mLogOption & L_ERROR) == 0 ) return ;
		write(appendLocationHint(mPrefixOfError, log), args);
	}
	public void debug(String log, Object... args) {
		flooding(L_DEBUG, log, args);
		if ( (mLogOption & L_DEBUG ) == 0 ) return ;
		write(appendLocationHint(mPrefixOfDebug, log), args);
	}	
	public void info(String log, Object... args) {
		flooding(L_INFO,log, args);
		
		if ( (mLogOption & L_INFO) == 0 ) return ;
		write(log, args);
	}
	
	/**
	 * The prefix is chosen by priority debug, error, warning. Info gets none, so a combined level
	 * such as 12 takes the debug prefix.
	 */
	public void redirectLog(int log_level, String log, Object... args) {
		
		if ( (mLogOptionRedirect & log_level) == 0 ) return;
		
		String msg = null;
		
		if ( (log_level & L_DEBUG ) > 0  ) msg = appendLocationHintRedirect(mPrefixOfDebug, log);
		else if ( (log_level & L_ERROR ) > 0  ) msg = appendLocationHintRedirect(mPrefixOfError, log);
		else if ( (log_level & L_WARNING ) > 0  ) msg = appendLocationHintRedirect(mPrefixOfWarning, log);
		else msg = log;
		
		write(msg, args);
	
	}
	
	
	/**
	 * Order matters: the name is resolved and the file reopened first. The timestamp and line
	 * separator are then added so the size check measures the full line. Any backup happens before
	 * the bytes are written.
	 */
	boolean write(StringBuffer msg) {		
		Date now = null;
		String full_file_name = null;
		String file_date =null ;
		String backup_file_name ="";

		try {
			
			synchronized(this) {
				now = new Date();
				full_file_name = makeLogFileName(now);
				// Reopens when the date pattern yields a new name or after close() cleared the
				// handle.
				if ( !mCurLogFileName.equals(full_file_name) || mRaf == null ) {				// 바뀐 파일로 !!
					if ( !setLog(full_file_name) ) return false;
					mCurLogFileName = full_file_name;
				}
				
				if ( bUseTimeFormat ) {
					msg.insert(0, mSDFOfLine.format(now));
				}
				msg.append(mLineSperator);

				
				// 파일 백업 처리 : 날짜가 바뀌었거나 최대 크기를 넘으면 현재 파일을 백업
				backup_file_name = "";
				// A day change takes precedence; the size limit is checked only when the day is
				// unchanged.
				if ( (file_date = isChangedDay()) != null)  {
					backup_file_name = mPathFormat + "/" + file_date + "/" + mSubPath  + mFileFormat;
				} else if ( isMaxFileSize(msg.toString().getBytes().length) ) {
					// Size-based backups get the current name plus "." and today's yyyyMMdd.
					backup_file_name = mCurLogFileName + "." + mTime14.toFormat();
				}
				if ( backup_file_name.length() > 0 ){
					makeBackupFile(backup_file_name);
				}

				// write !!
				mRaf.write( msg.toString().getBytes());
				// Counts default-charset bytes, matching what isMaxFileSize measured.
				mCurFileSize += msg.toString().getBytes().length;
				if ( (mLogOption & L_CONSOLE) > 0 ) System.out.print( msg.toString() );

			}
			return true;
		}
		catch(Exception e) {
			if ( bStandardErrorPrint ) Util.log("Log write fail. err=[" + e.getMessage() +"]");
		}
		return false;
	}
	
	
	/**
	 * The empty string becomes args, so a "{}" in the message is replaced by nothing. For example
	 * "a{}b" is written as "ab", and a second "{}" is left as is.
	 */
	public void info(String log) {
		flooding(L_INFO, log);
		if ( (mLogOption & L_INFO) == 0 ) return ;
		write(log, "");
	}

	
	// "{}" 자리에 인자를 차례로 채워 넣는다
	<TYPE>  void write(TYPE fmt, TYPE... args) {
		write(format((String) fmt, args));
	}

	/** The "{}" formatter of write, shared with Util.llog and InnerMsg.setErrMsg. */
	public static StringBuffer format(String log, Object[] args) {

		// For example "a{}b{}" with ["1"] gives "a1b{}", since placeholders beyond the args are
		// copied unchanged. A null args array fills only the first "{}" with "null" and copies the
		// rest as is. A null element also prints "null", so ("test[{}]{}", "1", null) gives
		// "test[1]null".
		StringBuffer sb = new StringBuffer();

		int length = log.length();
		int pos = 0;
		int from_pos = 0;
		int arg_idx = 0;
		while ( true ) {
			pos = log.indexOf("{}", from_pos);

			if ( pos < 0 ) {
				sb.append(log.substring(from_pos, length));
				break;
			} else {
				sb.append(log.substring(from_pos, pos));
				
				if ( args == null ) {
					sb.append("null");
					sb.append(log.substring(pos+2));

					break;
				}
				
				if ( arg_idx >= args.length ) { 
					sb.append(log.substring(pos));
					break;
				}
				sb.append(args[arg_idx++]);

				from_pos = pos+2;
			}
		}

		return sb;
	}
	
	/**
	 * An unrecognised name leaves the mask unchanged, while levelRedirection sets the redirect
	 * mask to 0 for it.
	 */
	public void level(String level) {
		if ( "CONSOLE".equals(level)   ) 		setOption(L_CONSOLE + L_DEBUG + L_INFO + L_WARNING + L_ERROR);
		else if ( "DEBUG".equals(level) )		setOption(L_DEBUG + L_INFO + L_WARNING + L_ERROR);									
		else if ( "INFO".equals(level)  ) 		setOption(L_INFO + L_WARNING + L_ERROR);
		else if ( "WARNING".equals(level)  ) 	setOption(L_WARNING + L_ERROR);
		else if ( "WARN".equals(level)  )		setOption(L_WARNING + L_ERROR);		
		else if ( "ERROR".equals(level)  ) 	setOption(L_ERROR);
		
	}
	
	public void levelRedirection(String level) {
		if ( "CONSOLE".equals(level)   ) 		setOptionRedirect(L_CONSOLE + L_DEBUG + L_INFO + L_WARNING + L_ERROR);
		else if ( "DEBUG".equals(level) )		setOptionRedirect(L_DEBUG + L_INFO + L_WARNING + L_ERROR);									
		else if ( "INFO".equals(level)  ) 		setOptionRedirect(L_INFO + L_WARNING + L_ERROR);
		else if ( "WARNING".equals(level)  ) 	setOptionRedirect(L_WARNING + L_ERROR);
		else if ( "WARN".equals(level)  )		setOptionRedirect(L_WARNING + L_ERROR);		
		else if ( "ERROR".equals(level)  ) 	setOptionRedirect(L_ERROR);
		else  setOptionRedirect(0);
	}
	
	
	/**
	 * Demo: a per-minute pattern logger and a day-split literal logger, timing each call with
	 * SpeedGun. The second logger is never added to the first's chain, so it only sets its own
	 * options.
	 */
	public static void main(String [] args)  {
		Logx log 	= null;
		Logx rlog 	= null;
		
		log 	= new Logx(".", "'xx.log'.yyyyMMddHHmm",  "[HH:mm:ss:SSS]");
		rlog 	= new Logx("d:\\log\\client", "redirect.log",  "[HH:mm:ss:SSS]");

		
		rlog.setDivideDayYN(true);
		
		rlog.setOptionRedirect(L_DEBUG + L_WARNING + L_INFO);
		

		
		long stime = System.currentTimeMillis();
		
		SpeedGun sg = new SpeedGun();
		
		
		for ( int i=0; i<1000000; i++) {
			sg.start();
			log.debug("test[{}]{}", "1", null);
			sg.stop();
			Util.llog(sg.getRunningTime());

			sg.start();
			log.error("this is [{}] 우리나라 뽀삐 [{}] {} x {}", i+"", (i+10)+"", "fdafdsa fdsa fdsa ㄹㅇㄴㅁ" ,"fdafdsa fdsa fdsa ㄹㅇㄴㅁ");
			sg.stop();
			Util.llog(sg.getRunningTime());

			sg.start();
			log.warn("this is [{}] 우리나라 뽀삐 [{}] {} x {} ", i+"", (i+10)+"", "fdafdsa fdsa fdsa ㄹㅇㄴㅁ" ,"fdafdsa fdsa fdsa ㄹㅇㄴㅁ");
			sg.stop();
			Util.llog(sg.getRunningTime());

			sg.start();
			log.info("this is [{}] 우리나라 뽀삐 [{}] {} x {}", i+"", (i+10)+"", "fdafdsa fdsa fdsa ㄹㅇㄴㅁ" ,"fdafdsa fdsa fdsa ㄹㅇㄴㅁ");
			sg.stop();
			Util.llog(sg.getRunningTime());
			sg.start();
			if ( i%100 == 0 ) Util.llog("count=" + i);						
			
			
		}
		
		Util.log("" + (System.currentTimeMillis() - stime));
		
	
	}
	

}
