/*
 * Keeps one Log per key in a static Hashtable, creating it on first request with the pool's
 * current root, level and system log id, and enabling day rotation. A system logger keyed by
 * mSysPrefix is the redirect target for the other loggers. It must exist before them, because
 * addRedirectLog ignores null, so a logger created earlier has no chain. pathRoot, level and
 * setSysLogId affect only loggers created afterwards.
 */
package bririvio.logx;

import java.util.Hashtable;

import bririvio.util.Util;

public class LogPool 
{

	/**
	 * Both getLogger methods synchronize on this table, so two threads can't create two Logs for
	 * one key.
	 */
	static Hashtable<String,Log> mHt = new Hashtable<String,Log>();
	static String mPathRoot = "./log";
	static String mLevel = "INFO";
	static String mSysLogID = "";
	static String mSysPrefix = "sys-";

	public static void setSysLogId(String sys_log_id)
	{
		mSysLogID = sys_log_id;
	}

	public static void level(String l)
	{
		mLevel = l;
	}
	public static void sysPrefix(String s)
	{
		mSysPrefix = s;
	}
	public static void pathRoot(String path_pattern)
	{
		mPathRoot = path_pattern;
	}
	public static void pathRoot(String path_pattern,String sub_dir)
	{
		mPathRoot = path_pattern;
		mSysLogID = sub_dir;
	}

	public static Log getSysLogger()
	{
		return getLogger(mSysPrefix);
	}

	static public Log getLogger(String key )
	{

		synchronized(mHt)
		{
			String log_path = null;
			String log_id = null;
			String log_sub_path = null;
			Log logger = mHt.get(key);
			if (logger == null)
			{
				log_path = mPathRoot+"/";

				// The system logger sits directly under the root, named mSysPrefix plus the id,
				// e.g. "sys-" and "ts1" give "sys-ts1.log"; any other key becomes key.log inside
				// the id folder.
				if (mSysPrefix.equals(key))
				{
					key = mSysPrefix;
					if (mSysLogID.length() > 0)
					{
						log_id = mSysPrefix+mSysLogID+".log";
					}
					else
					{
						log_id = key+".log";
					}
	
					logger = new Log(log_path,log_id,"[HH:mm:ss:SSS]");
				}
				else
				{
					log_id = key+".log";
					log_sub_path = mSysLogID+"/";
					logger = new Log(log_path,log_id,"[HH:mm:ss:SSS]",log_sub_path);
					
					logger.addRedirectLog(mHt.get(mSysPrefix));
				}

				logger.level(mLevel);
				logger.setDivideDayYN(true);
				mHt.put(key,logger);
			}
			
			return logger;
		}
	}

	static public Log getLogger(String sub_dir,String key )
	{

		synchronized(mHt)
		{
			String log_path = null;
			String log_id = null;
			String log_sub_path = null;
			
			// The map key joins sub_dir and key with no separator, so ("ab","c") and ("a","bc")
			// return the same Log.
			Log logger = mHt.get(sub_dir+key);
			if (logger == null)
			{
				log_path = mPathRoot+"/";
				log_id = key+".log";
				log_sub_path = mSysLogID+"/"+sub_dir;

				logger = new Log(log_path,log_id,"[HH:mm:ss:SSS]",log_sub_path);
				logger.setDivideDayYN(true);
				
				logger.addRedirectLog(mHt.get(mSysPrefix));
				logger.level(mLevel);
				
				mHt.put(sub_dir+key,logger);
			}
			return logger;
		}
	}

	public static void main(String[] args)
	{
		try
		{

			pathRoot("./log");
			
			Log normal_log = getLogger("nor");
			
			// "nor" was created before this call and before the system logger, so it keeps the
			// empty id and has no redirect chain.
			setSysLogId("ts1");

			Log sys_log = getSysLogger();
			Log log1 = null;
			Log log2 = null;
			
			sys_log.levelRedirection("WARN");

			log1 = getLogger("rs");
			log2 = getLogger("client","SM123456");

			while(true)
			{
				sys_log.info("%s fdskaafkdl;sa fdksal; jfdsa fd\u3134\u3141\u3139\u3147\ub098\ubbf8 \u3139\u3147\u3134\u3141 fdjksaf d asfdsa fdsa fdsa ");
				log1.error("%s fdskaafkdl;sa fdksal; jfdsa fd\u3134\u3141\u3139\u3147\ub098\ubbf8 \u3139\u3147\u3134\u3141 fdjksaf d asfdsa fdsa fdsa ");
				log2.warn("%s fdskaafkdl;sa fdksal; jfdsa fd\u3134\u3141\u3139\u3147\ub098\ubbf8 \u3139\u3147\u3134\u3141 fdjksaf d asfdsa fdsa fdsa ");
				normal_log.warn("%s fdskaafkdl;sa fdksal; jfdsa fd\u3134\u3141\u3139\u3147\ub098\ubbf8 \u3139\u3147\u3134\u3141 fdjksaf d asfdsa fdsa fdsa ");
				Util.sleep(1000);
			}
		}
		catch(Exception e )
		{
			e.printStackTrace();
		}
	}
}
