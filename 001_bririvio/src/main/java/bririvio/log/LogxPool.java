/*
 * Caches one Logx per log file so repeated lookups return the same object, building its directory
 * from the static path root plus an optional sub directory and applying the static level once when
 * it is created. The setters must run before the first getLogger for a name, because a cached
 * logger keeps the path and level it was built with. Every lookup and creation runs under the
 * table's lock.
 */
package bririvio.log;

import java.util.Hashtable;

import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class LogxPool {
	
	static Hashtable<String, Logx> mHt = new Hashtable<String, Logx>();
	
	static String mPathRoot="./log";
	static String mLevel="INFO";
	static String mSubDir="";
	
	public static void setProcessID(String pid) {
		mSubDir=pid;
	}
	
	public static void level(String l) {
		mLevel=l;
	}
	
	public static void pathRoot(String path_pattern) {
		mPathRoot=path_pattern;
	}
	
	public static void pathRoot(String path_pattern, String sub_dir) {
		mPathRoot=path_pattern;
		mSubDir=sub_dir;
	}
	
	public static Logx getLogger(String log_fname) {
		// A set process id sends every one-argument lookup into that sub directory and its cache
		// key.
		if (mSubDir != null && mSubDir.length() > 0) {
			return getLogger(mSubDir, log_fname);
		}
		synchronized (mHt) {
			Logx log = null;
			String log_path = null; 
			if ( (log=mHt.get(log_fname)) == null) {
				log_path = mPathRoot;
				log = new Logx(log_path, log_fname, "[HH:mm:ss:SSS]");
				log.level(mLevel);
				mHt.put(log_fname, log);	
			}
			return log;
		}
	}
	
	public static Logx getLogger(String sub_dir, String log_fname) {
		synchronized (mHt) {		
			Logx log = null;
			String log_path = null;
			String key = sub_dir+log_fname;
			if ( (log=mHt.get(key)) == null) {
				// a quote in the path means a date pattern; keep the sub directory quoted as literal text
				if (mPathRoot.indexOf("'")>=0 || sub_dir.indexOf("'")>=0) {
					// With root 'D:\log\client\'yyyyMMdd and sub directory client, the path
					// becomes 'D:\log\client\'yyyyMMdd'/client'.
					log_path = mPathRoot+"'/"+sub_dir+"'";
				} else {
					log_path = mPathRoot+"/"+sub_dir;
				}
				
				log = new Logx(log_path, log_fname, "[HH:mm:ss:SSS]");
				log.level(mLevel);
				mHt.put(key, log);	
			}
			return log;
		}
		
	}
	

	public static void main(String[] args) {
		
		try
		{
			LogxPool.pathRoot("'D:\\log\\client\\'yyyyMMdd");
			Logx normal_log = LogxPool.getLogger("client", "sys.log");
			normal_log.level("CONSOLE");
			
			SpeedGun sg = new SpeedGun();
			sg.start();

			
			// Writes ten WARN lines, each with its index as the argument, then reports the time
			// between sg.start() and sg.stop().
			for(int i = 0; i< 10; i++) {
				normal_log.warn("{} fdskaafkdl;sa fdksal; jfdsa fdㄴㅁㄹㅇ나미 ㄹㅇㄴㅁ fdjksaf d asfdsa fdsa fdsa ", i+"");
			}
			sg.stop();
			
			Util.llog("time=" + sg.getRunningTime());
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
}
