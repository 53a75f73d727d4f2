/*
 * A log4j file appender that writes to root/[subdir/]name.log and, on the first event of a new
 * day, moves that file to root/<previous day>/[subdir/]name.log and reopens the original path.
 * setLogInfo fixes the path, records the last-seen day and opens the file, and append checks for a
 * day change before each write. Days are compared as yyyyMMdd text.
 */
package bririvio.log4j;

import java.io.File;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

import bririvio.util.Filex;
import bririvio.util.Time;
import bririvio.util.Util;

public class YDailyFileAppender extends FileAppender {
	
	Time mTime=null;
	String mOrgFileName=null;
	String mOrgFileParentPath=null;
	
	String mLogRootDirectory=null;
	String mSubDir=null;
	String mFileName=null;
	
	String mLogFile=null;
	String mLastDay=null;
	
	public YDailyFileAppender() {
		
	}
	
	public YDailyFileAppender(String log_root, String subdir, String filename) {
		setLogInfo(log_root, subdir, filename);
	}
	
	void setLogInfo(String log_root, String subdir, String filename) {
		mTime = new Time("yyyyMMdd");
		
		mLogRootDirectory = log_root;
		mSubDir = subdir;
		mFileName = filename;
		
		mLogFile = makeLogFileFullName();
		
		setLastModifiedDay();

		try {
			setFile(mLogFile, true, bufferedIO, bufferSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setLastModifiedDay() {
		if (Filex.isFile(mLogFile)) {
			// An existing file's last-modified day is used, so a file left over from an earlier
			// day rolls over on the first append after startup.
			mLastDay = mTime.toFormat(new File(mLogFile).lastModified());
		} else {
			mLastDay = mTime.toFormat();
		}
	}

	String makeLogFileFullName() {
		String full_file_name = null;
		if (mSubDir== null) {
			full_file_name = mLogRootDirectory+"/"+mFileName+".log";
		} else {
			full_file_name = mLogRootDirectory+"/"+mSubDir+"/"+mFileName+".log";
		}
		return Filex.getCanonicalPath(full_file_name);
	}
	
	public String getLogRootDirectory() {
		return mLogRootDirectory;
	}
	
	/**
	 * The fields stay null until this method or the three-argument constructor runs; here the root
	 * is the file's parent directory and no sub directory is used.
	 */
	public void setFile(String file) {
		setLogInfo(new File(Filex.getCanonicalPath(file)).getParent(), null, Filex.getFileName(file));
		if (!Filex.isDirectory(mLogRootDirectory)) {
			Filex.makeDir(mLogRootDirectory);
		}
		super.setFile(file);
	}
	
	// when the day changes, move the current log into a directory named after the previous day
	void tryMoveLogFile() {
		try {
			String cur_day = mTime.toFormat();
			if (mLastDay.equals(cur_day)) {
				return ;
			}
			
			String dest_file = null;
			dest_file = mLogRootDirectory + "/" + mLastDay;
			if (mSubDir != null) {
				dest_file += "/" + mSubDir;
			}
			dest_file += "/" + mFileName + ".log";

			// The writer is closed first so the file is released before it is moved.
			closeFile();
			boolean b_res = Filex.moveFile(mLogFile, dest_file); 
			if (!b_res) {
				Util.llog("fail to move log. src={}, dest={}", mLogFile, dest_file);
			}
			
			// Reopens the same path in append mode; mLastDay is updated even if the move failed,
			// so the move is not retried that day.
			setFile(mLogFile, true, this.bufferedIO, bufferSize);
			mLastDay = cur_day;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void append(LoggingEvent event) {
		tryMoveLogFile();
		super.append(event);
	}
}
