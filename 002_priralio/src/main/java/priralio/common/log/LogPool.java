/*
 * Builds one Logx per key and caches it in a shared table, so repeated requests return the same
 * logger. Each logger writes a file named after its key into one log directory, taken from the
 * configuration on first use. Each new logger also picks up the configured level, kept in a shared
 * field. checkLogDate walks every cached logger to detect a day change. main loads configuration
 * from command-line arguments and then writes a few timed sample lines; it must load first because
 * getLogger reads ConfigInfo.
 */
package priralio.common.log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import priralio.common.conf.ConfigInfo;
import priralio.common.util.AppVersion;
import priralio.common.util.RegularExpression;

import bririvio.log.Logx;
import bririvio.util.Filex;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class LogPool {
	/**
	 * Cached loggers by key; getLogger and checkLogDate both lock on this table.
	 */
	static Hashtable<String,Logx> mHt = new Hashtable<String,Logx>();
	static String mLogPath = "";
	static String mLevel = "INFO";

	private static boolean
	isValidLogLevel(String level) {
		// Only these five names are accepted; any other value leaves the current level unchanged.
		if ("CONSOLE".equals(level) ||
			"DEBUG".equals(level) ||
			"INFO".equals(level) ||
			"WARNING".equals(level) ||
			"ERROR".equals(level)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void level(String l) {
		mLevel = l;
	}
	
	public static String getLevel() {
		return mLevel;
	}
	
	public static Logx
	getLogger(String key) {
		synchronized(mHt) {
			String log_path = null;
			String log_id = null;
			Logx log = mHt.get(key);
			if (log == null) {
				// The directory is resolved only while mLogPath is empty; once set, every new
				// logger reuses it.
				if (mLogPath.length() == 0) {
					mLogPath = ConfigInfo.LOG_SET_PATH;
					if (!Filex.isDirectory(mLogPath)) {
						String ip = RegularExpression.getIP(mLogPath);
						
						// On Windows, create the directories of a network share path one by one
						if (ip != null && AppVersion.os().indexOf("Windows") != -1) {
							String token = "//" + ip + "/";
							// For a path like //ip/logs/app, path becomes /logs/app and the loop
							// creates //ip/logs, then //ip/logs/app, skipping parts that already
							// exist.
							String path = mLogPath.substring(mLogPath.indexOf(ip) + ip.length());
							
							try {
								StringTokenizer tk = new StringTokenizer(path, "/");
								while(tk.hasMoreTokens()) {
									token += tk.nextToken();

									File fd = new File(token);
									if (!fd.isDirectory() && !fd.isFile()) {
										fd.mkdir();
									}
									
									token += "/";
								}
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					}
				}
				
				log_path = mLogPath;
				log_id = key + ".log";
				
				log = new Logx(log_path, log_id, "[HH:mm:ss:SSS]");
				log.setDivideDayYN(true);
				
				// The configured level is re-read for each new logger and, when valid, replaces
				// whatever level() had set.
				String log_level = ConfigInfo.LOG_SET_LEVEL;
				if (isValidLogLevel(log_level)) {
					level(log_level);
				}
				
				log.level(mLevel);
				mHt.put(key, log);
			}
			
			return(log);
		}
	}
	
	public static void
	checkLogDate() {
		synchronized(mHt) {
			String key;
			Logx log;
			String file_date;
			Enumeration<String> keys = mHt.keys();
			
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				log = mHt.get(key);
				// A non-null result marks a changed day for that logger.
				if ((file_date = log.isChangedDay()) != null) {
					log.debug("It is changed date. Start new log file!!!");
				}
			}
		}
	}
	
	public static void main(String args[]) {
		try {
			String config_file = Util.parseArguments(args).get("config");
			String home_dir = Util.parseArguments(args).get("home");
			String process_id = Util.parseArguments(args).get("process_id");

			// Either -config or -home is enough, but -process_id is required; -home wins when both
			// are given.
			if ((config_file == null && home_dir == null) || process_id == null) {
				Util.llog("Usage : java " + LogPool.class.getName() + " -config:config_file or -home:home_dir -process_id:pname");
				return;
			}
			
			if (home_dir != null) {
				ConfigInfo.setHomeDir(home_dir);
			} else {
				ConfigInfo.setFile(config_file);
			}
			// Configuration must load before any getLogger call, because the log path and level
			// come from ConfigInfo.
			if (!ConfigInfo.reload()) {
				Util.llog("classpath must have client's configuration directory");
				System.exit(0);
			}
			
			Logx normal_log = LogPool.getLogger("nor");
			Logx sys_log = LogPool.getLogger("sys");
			sys_log.levelRedirection("WARN");
			Logx log = LogPool.getLogger("rs");
			SpeedGun sg = new SpeedGun();
			sg.start();
			for (int i=0; i<1; i++) {
				sys_log.info("{} fdskaafkdl;sa fdksal; jfdsa fdㄴㅁㄹㅇ나미 ㄹㅇㄴㅁ fdjksaf d asfdsa fdsa fdsa ", i);
				log.error    ("{} fdskaafkdl;sa fdksal; jfdsa fdㄴㅁㄹㅇ나미 ㄹㅇㄴㅁ fdjksaf d asfdsa fdsa fdsa ", i);
				normal_log.warn("{} fdskaafkdl;sa fdksal; jfdsa fdㄴㅁㄹㅇ나미 ㄹㅇㄴㅁ fdjksaf d asfdsa fdsa fdsa ", i);
			}
			sg.stop();
			Util.llog("time=" + sg.getRunningTime());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
