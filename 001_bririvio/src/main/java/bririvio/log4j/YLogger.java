package bririvio.log4j;

import java.util.Hashtable;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

import bririvio.util.Util;

/**
 * Builds per-name loggers that copy the root directory and layout from the "daily.appender"
 * configured under the "bririvio.log4j" logger.
 */
public class YLogger {

	static String defaultPatternForInfo = "[%d{HH:mm:ss.SSS}] %m%n";
	static String defaultDailyAppender = "daily.appender";
	static String defaultErrorDailyAppender = "error.daily.appender";
	static String defaultLogger = "root";
	static Hashtable<String, Logger> loggers = new Hashtable<String, Logger>();
	
	public static Logger getLogger(String name) {
		return getLogger(null, name);
	}
	
	public static void setPatternForInfo(String p) {
		defaultPatternForInfo = p;
	}
	
	public static void setLoggerName(String name) {
		defaultLogger = name;
	}
	
	/**
	 * A cached Logger is reused, but every call still adds a new YDailyFileAppender and the error
	 * appender, so repeat calls add duplicate appenders.
	 */
	public static synchronized Logger getLogger(String subdir, String name) {
		Logger l = null;
		String key;
		if (subdir!=null) {
			key = subdir + "-" + name;
		} else {
			key = name;
		}
		l = loggers.get(key);
		if (l==null) {
			// Named by the key, so each subdir gets a Logger and a file of its own.
			l = Logger.getLogger(key);
			loggers.put(key, l);
		}
		
		// Looked up on logger "bririvio.log4j" regardless of defaultLogger, which only appears in
		// the message.
		Appender daily_appender = Logger.getLogger("bririvio.log4j").getAppender(defaultDailyAppender);
		if (daily_appender == null) {
			Util.llog("can't find FileAppender of Logger={}, FileAppender={}", defaultLogger, defaultDailyAppender);
			Util.llog("you must set Logger and FileAppender to your log4j.xml.");
			Util.llog("log4j.xml must be in your classpath.");
			return null;
		}
		
		if (!(daily_appender instanceof YDailyFileAppender)) {
			Util.llog("Appender={} must be bririvio.log4j.YDailyFileAppender", defaultDailyAppender);
			Util.llog("YLogger only support bririvio.log4j.YDailyFileAppender.");
			return null;
		}
		
		YDailyFileAppender yappender = (YDailyFileAppender)daily_appender;
		YDailyFileAppender appender = new YDailyFileAppender(yappender.getLogRootDirectory(), subdir, name);
		

		// Assumes the configured appender's layout is a YPatternLayout; any other layout throws
		// ClassCastException.
		YPatternLayout pattern =  (YPatternLayout)yappender.getLayout();
		appender.setLayout(new YPatternLayout(pattern.getConversionPattern(), defaultPatternForInfo ));
		
		l.addAppender(appender);
		// The error appender comes from the root logger; if absent, null is passed to addAppender.
		l.addAppender(Logger.getRootLogger().getAppender(defaultErrorDailyAppender));

		return l;
	}	

}
