/*
 * Keeps a process-wide map of named objects behind synchronized static methods. Loggers built by
 * LogPool are cached in that same map under a prefixed key, so each log name goes to LogPool only
 * once from here.
 */
package priralio.common.log;

import java.util.HashMap;

import bririvio.log.Logx;

public class Log {
	public static final String LOG_SYS = "sys";
	public static final String LOG_SMS = "sms";
	public static final String LOG_MMS = "mms";
	public static final String LOG_PI = "pi";
	public static final String LOG_URLPLUS = "urlplus";
	public static final String LOG_MMSPLUS = "mmsplus";
	public static final String LOG_DLVUPDATER = "dlv_updater";
	public static final String LOG_RPTUPDATER = "rpt_updater";
	
	static HashMap<String, Object> resources = new HashMap<String, Object>();
	
	public static synchronized void put(String key, Object obj) {
		try {
			// A duplicate key is not stored: the old value stays and the exception is only
			// printed.
			if (resources.containsKey(key)) { throw new Exception("key=[" + key + "] already exists"); }
			resources.put(key, obj);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static synchronized Object get(String key) {
		try {
			Object obj = resources.get(key);
			// A missing key prints a stack trace and the method returns null.
			if (obj == null) { throw new Exception("key=[" + key + "] not found."); }
			return obj;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static synchronized Logx getLogx(String log_name) {
		// For name "sys" the key is "Logx_sys", so it cannot collide with a plain key passed to
		// put.
		String key = Logx.class.getSimpleName() + "_" + log_name;
		Logx logx = (Logx)resources.get(key);
		
		if (logx == null) {
			logx = LogPool.getLogger(log_name);
			resources.put(key, logx);
		}
		
		return logx;
	}
}
