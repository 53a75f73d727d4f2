package priralio.common.conf;

/**
 * Element and attribute names of conf/config.xml, shared by XmlFileReader and ConfigMaker.
 * SERVICE_USE, SERVICE_MO, RECEIVER and ARREO are attributes of a category element; the others
 * are its child elements.
 */
public class ConfigField {
	// category "common"
	public static final String LOG_LEVEL			= "LOG_LEVEL";
	public static final String LOG_PATH				= "LOG_PATH";
	public static final String START_TIME			= "START_TIME";
	public static final String END_TIME				= "END_TIME";
	public static final String HIDE_PHONENUMBER		= "HIDE_PHONENUMBER";
	public static final String PREPAYMENT			= "PREPAYMENT";
	public static final String CHARACTER_SET		= "CHARACTER_SET";
	public static final String DISTRIBUTE_PRIORITY	= "DISTRIBUTE_PRIORITY";

	// category "database"
	public static final String USER					= "USER";
	public static final String PASSWORD				= "PASSWORD";
	public static final String DRIVER				= "DRIVER";
	public static final String URL					= "URL";
	public static final String SCHEMA_TYPE			= "SCHEMA_TYPE";
	public static final String AUTO_CREATION		= "AUTO_CREATION";
	public static final String AUTO_INCREMENT		= "AUTO_INCREMENT";

	// categories "sms", "mms" (attributes; SERVICE_USE also for "watchdog")
	public static final String SERVICE_USE			= "USE";
	public static final String SERVICE_MO			= "MO";
	public static final String RECEIVER				= "RECEIVER";
	public static final String ARREO				= "ARREO";

	// categories "sms", "mms" (elements)
	public static final String LOG_TYPE				= "LOG_PERIOD";
	public static final String TABLE_SEND			= "SEND_TABLE";
	public static final String TABLE_LOG			= "LOG_TABLE";
	public static final String TABLE_RECV			= "MO_TABLE";
	public static final String DUP_SECOND			= "DUP_SECOND";
	public static final String SOCKET_TIMEOUT		= "SOCKET_TIMEOUT";
	public static final String EXPIRE_TIME			= "EXPIRE_TIME";
	public static final String SUBMIT_TIMEOUT		= "SUBMIT_TIMEOUT";
	public static final String ENCRYPT_PROTOCOL		= "ENCRYPT_PROTOCOL";

	// category "mms" only
	public static final String FILE_PATH			= "FILE_PATH";
	public static final String FILE_PATH_MO			= "FILE_PATH_MO";

	// category "mmsplus" only
	public static final String TABLE_TEMPLATE		= "TEMPLATE_TABLE";
	public static final String ENC_COLUMN			= "ENC_COLUMN";

	// category "urlplus" only (elements; it also takes SERVICE_USE and the sms/mms elements)
	public static final String STATS				= "STATS";
	public static final String TABLE_STATS			= "STATS_TABLE";
	public static final String STATS_URL			= "STATS_URL";
	public static final String STATS_INTERVAL		= "STATS_INTERVAL";
	public static final String INSTALL_TYPE			= "INSTALL_TYPE";
}
