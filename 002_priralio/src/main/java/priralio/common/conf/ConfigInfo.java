package priralio.common.conf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import priralio.common.util.AppVersion;
import priralio.common.util.XmlFileReader;

import bririvio.config.YConf;
import bririvio.util.Filex;
import bririvio.util.Util;

/**
 * The agent's settings, held in static fields.
 * <p>
 * reload() reads HOME_DIR/conf/config.xml through XmlFileReader, then HOME_DIR/conf/agent.conf
 * through YConf: a "[ALL]" group of "FIELD_NAME=value" lines, one for each field of this class
 * that config.xml has no element for (booleans take Y, lists are comma-separated). Each reload
 * starts from the defaults below. Nothing here logs through Log, whose path is not known yet.
 */
public class ConfigInfo {
	/**
	 * Set by setHomeDir or setFile. Without either, reload hits a null path, and the exception
	 * that follows makes it return false.
	 */
	static String mConfigFile = null;
	/**
	 * Field name to its starting value, recorded once when the class loads.
	 */
	static Map<String, Object> mDefaults = new HashMap<String, Object>();

	/**
	 * reload leaves it alone and agent.conf can't set it; only setHomeDir and setFile change it.
	 */
	public static String HOME_DIR = ".";

	// common
	public static String LOG_SET_LEVEL = "INFO";
	public static String LOG_SET_PATH = "";
	public static String CO_START_TIME = "00:00";
	public static String CO_END_TIME = "00:00";
	public static boolean IS_LOG_HIDE_PHONENUMBER = false;
	public static boolean IS_AGENT_USE_JS = false;
	public static int AGENT_CHARACTER_SET = 0;
	public static int DISTRIBUTE_PRIORITY = 0;
	public static String APP_INFO = "";
	public static int AGENT_SECURE_CIPHER = 0;
	public static int DATA_COLLECT_INTERVAL = 1000;
	public static int HANG_DETECT_TIME = 900000;
	public static boolean IS_USE_COLLECT_OVERTIME = false;
	public static boolean IS_AGENT_USE_EXPIRE = false;
	public static boolean IS_AGENT_USE_SPAM = false;
	public static int SPAM_RELOAD_TIME = 10;
	// session.xml passwords are decrypted when they are ciphertext; plain ones pass unchanged
	public static boolean IS_AGENT_USE_ENCRYPTION = true;
	public static boolean IS_AGENT_USE_EXTEND_CLASS = false;
	/**
	 * mDefaults holds this same Hashtable, so each reload brings back this object. Filling it in
	 * place would change the default.
	 */
	public static Hashtable<String, String> EXTEND_CLASS = new Hashtable<String, String>();

	// database
	public static String DB_USER = "";
	public static String DB_PASS = "";
	public static String DB_DRIVER = "";
	public static String DB_URL = "";
	public static String DB_VENDOR_NAME = "";
	public static String SCHEMA_TYPE = "";
	public static boolean IS_TABLE_AUTO_CREATION = false;
	public static boolean IS_MYSQL_AUTOINCREMENT_RESET = false;

	// watchdog
	public static boolean IS_AGENT_USE_WATCHDOG = false;
	public static String WATCHDOG_TABLE_NAME = "";
	public static String WATCHDOG_FLAG = "M1";
	public static int WATCHDOG_INTERVAL = 10000;
	/**
	 * null unless agent.conf gives a comma-separated WATCHDOG_PHONE.
	 */
	public static ArrayList<String> WATCHDOG_PHONE = null;
	public static String WATCHDOG_CALLBACK = "";

	// sms
	public static boolean IS_AGENT_USE_SMS = false;
	public static boolean IS_AGENT_USE_SMSMO = false;
	public static boolean IS_AGENT_USE_SMS_RECEIVER = false;
	public static boolean IS_SMS_SCHEMA_ARREO = false;
	public static String SMS_LOG_INTERVAL = "unuse";
	public static String SMS_TABLE_SEND = "";
	public static String SMS_TABLE_LOG = "";
	public static String SMS_TABLE_SPAM = "";
	public static String SMSMO_TABLE_RECV = "";
	public static String SMSMO_TABLE_RECVMAP = "";
	public static int SMS_DUP_CHECK_SECOND = 0;
	public static int SMS_SOCKET_TIMEOUT = 60000;
	public static int SMS_TIMEOUT_HOUR = 24;
	public static int SMS_SUBMIT_TIMEOUT_MINUTE = 1440;
	public static int SMS_SECURE_AUTH = 0;
	public static boolean IS_SMS_DBUPDATE_BATCH = false;
	public static boolean IS_SMS_NET_ASYNC = false;
	public static int SMS_ASYNC_SIZE = 100;
	public static int SMS_SENDQUE_SIZE = 1000;
	public static int SMS_MOQUE_SIZE = 1000;
	public static int SMS_BATCH_CNT = 100;

	// mms
	public static boolean IS_AGENT_USE_MMS = false;
	public static boolean IS_AGENT_USE_MMSMO = false;
	public static boolean IS_AGENT_USE_MMS_RECEIVER = false;
	public static boolean IS_MMS_SCHEMA_ARREO = false;
	public static String MMS_LOG_INTERVAL = "unuse";
	public static String MMS_TABLE_SEND = "";
	public static String MMS_TABLE_LOG = "";
	public static String MMS_TABLE_SPAM = "";
	public static String MMSMO_TABLE_RECV = "";
	public static int MMS_DUP_CHECK_SECOND = 0;
	public static int MMS_SOCKET_TIMEOUT = 20000;
	public static int MMS_TIMEOUT_HOUR = 24;
	public static int MMS_SUBMIT_TIMEOUT_MINUTE = 1440;
	public static int MMS_SECURE_AUTH = 0;
	public static String MMS_FILE_PATH = "";
	public static String MMSMO_FILE_PATH = "";
	public static boolean IS_MMS_DBUPDATE_BATCH = false;
	public static boolean IS_MMS_NET_ASYNC = false;
	public static int MMS_ASYNC_SIZE = 100;
	public static int MMS_SENDQUE_SIZE = 1000;
	public static int MMS_MOQUE_SIZE = 1000;
	public static int MMS_BATCH_CNT = 100;
	// ${URL} is replaced by the link of a URL message
	public static String MMS_URL_TAG = "<A HREF=\"${URL}\">${URL}</A>";
	public static String MMS_USE_TEXTFILE = "n";
	public static int MMS_RETRY_COUNT = 1;
	public static int MMS_IMGDOWNLOAD_EXPIRE = 7;
	public static int MMS_IMGDOWNLOAD_CACHECOUNT = 100;
	public static boolean IS_MMS_IMMIGRATION = false;
	public static String MMS_IMMIGRATION_ENDDATE = "";
	public static String MMS_IMMIGRATION_GW_IP = "";
	public static String MMS_IMMIGRATION_GW_PORT = "";
	public static String MMS_IMMIGRATION_GW_USER = "";
	public static String MMS_IMMIGRATION_GW_PWD = "";
	public static int MMSMO_PORT = 0;
	public static int MMSMO_QUE_REDUCER_NUM = 1;
	public static boolean IS_MMSMO_FILE_HEADER = false;

	// pi
	public static boolean IS_AGENT_USE_PI = false;
	public static String PI_TABLE_SEND = "";
	public static int PI_SOCKET_TIMEOUT = 60000;
	public static int PI_SUBMIT_TIMEOUT_MINUTE = 1440;
	public static int PI_TIMEOUT_HOUR = 24;
	public static int PI_DUP_CHECK_SECOND = 0;
	public static boolean IS_PI_DBUPDATE_BATCH = false;
	public static int PI_SENDQUE_SIZE = 1000;
	public static int PI_BATCH_CNT = 100;

	// urlplus
	public static boolean IS_AGENT_USE_URLPLUS = false;
	public static boolean IS_URLPLUS_USE_STATS = false;
	public static String URLPLUS_TABLE_SEND = "";
	public static String URLPLUS_TABLE_LOG = "";
	public static String URLPLUS_TABLE_STATS = "";
	public static String URLPLUS_LOG_INTERVAL = "unuse";
	public static String URLPLUS_INSTALL_TYPE = "";
	public static int URLPLUS_SOCKET_TIMEOUT = 60000;
	public static int URLPLUS_SUBMIT_TIMEOUT_MINUTE = 1440;
	public static int URLPLUS_TIMEOUT_HOUR = 24;
	public static int URLPLUS_DUP_CHECK_SECOND = 0;
	public static boolean IS_URLPLUS_DBUPDATE_BATCH = false;
	public static int URLPLUS_BATCH_CNT = 100;
	// the statistics trigger (StatUrlCaller): the URL it calls and the milliseconds between calls
	public static String URLPLUS_STATS_URL = "";
	public static int URLPLUS_STATS_INTERVAL = 60000;

	// mmsplus
	public static boolean IS_AGENT_USE_MMSPLUS = false;
	public static String MMSPLUS_TABLE_SEND = "";
	public static String MMSPLUS_TABLE_LOG = "";
	public static String MMSPLUS_TABLE_TEMPLATE = "";
	public static String MMSPLUS_LOG_INTERVAL = "unuse";
	public static String MMSPLUS_ENC_COLUMN = "";
	public static int MMSPLUS_SOCKET_TIMEOUT = 60000;
	public static int MMSPLUS_SUBMIT_TIMEOUT_MINUTE = 1440;
	public static int MMSPLUS_TIMEOUT_HOUR = 24;
	public static int MMSPLUS_DUP_CHECK_SECOND = 0;
	public static boolean IS_MMSPLUS_DBUPDATE_BATCH = false;
	public static int MMSPLUS_BATCH_CNT = 100;

	/** config.xml values that, when missing (empty or 0), fall back to the default. */
	static final String[] DEFAULT_WHEN_EMPTY = { "LOG_SET_LEVEL", "CO_START_TIME", "CO_END_TIME",
			"SMS_LOG_INTERVAL", "SMS_SOCKET_TIMEOUT", "SMS_TIMEOUT_HOUR",
			"MMS_LOG_INTERVAL", "MMS_SOCKET_TIMEOUT", "MMS_TIMEOUT_HOUR",
			"MMSPLUS_LOG_INTERVAL", "MMSPLUS_SOCKET_TIMEOUT", "MMSPLUS_TIMEOUT_HOUR",
			"URLPLUS_LOG_INTERVAL", "URLPLUS_SOCKET_TIMEOUT", "URLPLUS_TIMEOUT_HOUR", "URLPLUS_STATS_INTERVAL" };

	static {
		// mDefaults is declared above, so it exists here, and all fields already hold their
		// initial values.
		try {
			for (Field f : settings()) {
				mDefaults.put(f.getName(), f.get(null));
			}
		} catch (IllegalAccessException e) {
			// Fails class loading rather than leaving the settings without defaults.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The public static fields that reload fills: all but HOME_DIR. */
	static ArrayList<Field> settings() {
		ArrayList<Field> list = new ArrayList<Field>();
		// getFields gives only public fields, so mConfigFile, mDefaults and DEFAULT_WHEN_EMPTY are
		// left out. Every public field must be non-final, since reload sets each one.
		for (Field f : ConfigInfo.class.getFields()) {
			if (!"HOME_DIR".equals(f.getName())) {
				list.add(f);
			}
		}
		return list;
	}

	/** The home folder; the settings are read from home/conf/config.xml. */
	public static void setHomeDir(String home_dir) {
		// A relative home such as "." becomes the full path of the working folder.
		HOME_DIR = Filex.getCanonicalPath(home_dir);
		mConfigFile = HOME_DIR + "/conf/config.xml";
	}

	/** The config.xml to read; the home folder is the parent of its folder. */
	public static void setFile(String config_file) {
		mConfigFile = config_file;
		// /x/conf/config.xml gives the home /x.
		HOME_DIR = Filex.getCanonicalPath(new File(config_file).getAbsoluteFile().getParentFile().getParent());
	}

	/**
	 * Reads the settings again. A home without a conf folder, or a config.xml or agent.conf that
	 * can't be read, gives false. A missing config.xml leaves its settings at the defaults.
	 */
	public static boolean reload() {
		try {
			// Defaults go back first, so a setting removed from the files returns to its default
			// rather than keeping the last value.
			for (Field f : settings()) {
				f.set(null, mDefaults.get(f.getName()));
			}
			// Checks the folder that holds config.xml, not the file.
			if (!new File(mConfigFile).getAbsoluteFile().getParentFile().isDirectory()) {
				return false;
			}
			// Read only when present; a missing file is not an error.
			if (Filex.isFile(mConfigFile) && XmlFileReader.getConfig(mConfigFile) < 0) {
				return false;
			}

			String conf = HOME_DIR + "/conf/agent.conf";
			YConf.setFile(conf);
			if (Filex.isFile(conf)) {
				if (!YConf.reload()) {
					return false;
				}
				// Runs after config.xml, so a field set in both files takes the agent.conf value.
				for (Field f : settings()) {
					String value = YConf.get(f.getName());
					Class<?> type = f.getType();
					if (value == null) {
						continue;
					} else if (type == String.class) {
						f.set(null, value);
					} else if (type == int.class) {
						f.set(null, Util.atoi(value));
					} else if (type == boolean.class) {
						// Anything but Y or y is false, "true" included.
						f.set(null, "Y".equalsIgnoreCase(value));
					} else if (type == ArrayList.class) {
						// "a,b" gives a list of a and b.
						f.set(null, new ArrayList<String>(Arrays.asList(Util.explode(value, ","))));
					}
				}
			}

			// Runs after both files, so an empty or 0 value from either falls back.
			// SMS_SOCKET_TIMEOUT 0 becomes 60000.
			for (String name : DEFAULT_WHEN_EMPTY) {
				Field f = ConfigInfo.class.getField(name);
				Object value = f.get(null);
				// Field.get returns int fields boxed, so the 0 test compares Integer objects.
				if ("".equals(value) || Integer.valueOf(0).equals(value)) {
					f.set(null, mDefaults.get(name));
				}
			}
			// Derived here, after both files, so an empty path follows the current home.
			if (LOG_SET_PATH.length() == 0) {
				LOG_SET_PATH = HOME_DIR + "/log";
			}
			if (APP_INFO.length() == 0) {
				// After the files, so DB_VENDOR_NAME holds its configured value.
				APP_INFO = AppVersion.version(DB_VENDOR_NAME);
			}
			if (IS_AGENT_USE_EXTEND_CLASS) {
				// without the file the table stays empty and the flints report the missing class
				Hashtable<String, String> classes = XmlFileReader.getHashTableFromFile(
						HOME_DIR + "/conf/extend-class.xml", XmlFileReader.TYPE.EXTEND_CLASS);
				if (classes != null) {
					// A null result keeps the default table.
					EXTEND_CLASS = classes;
				}
			}
			return true;
		} catch (Exception e) {
			Util.llog("can't reload configuration. err=[{}]", e);
			return false;
		}
	}

	/** A setting of agent.conf that has no field here, such as "Xroshot.mas.url". */
	public static String get(String key) {
		return YConf.get(key);
	}
}
