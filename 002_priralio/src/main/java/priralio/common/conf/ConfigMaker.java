/*
 * Console tool that asks an operator for settings and writes config.xml and session.xml under the
 * home conf directory. The constructor first turns any existing session file and current
 * ConfigInfo values into per-section elements, so sections the operator does not revisit are
 * rewritten with their current values. setConfigInfo then loops a menu: each section prompt fills
 * the shared mHtNode and mHtProperty tables, which are turned straight into that section's
 * element. Exit is refused until the common, database, SMS and MMS sections exist; changed files
 * are then moved aside with a timestamp suffix and rewritten. main points ConfigInfo at a home
 * directory or config file, reloads it, and runs the tool.
 */
package priralio.common.conf;

import java.security.GeneralSecurityException;
import java.util.Hashtable;
import java.util.Scanner;

import priralio.common.util.AgentEncrypt;
import priralio.common.util.SessionBean;
import priralio.common.util.XmlFileReader;
import priralio.common.util.XmlFileWriter;

import org.jdom.Element;

import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

public class ConfigMaker {
	/**
	 * Section numbers compared with the value returned by menuEnvironmentSetting; 0 is the exit
	 * choice, which is accepted only once the required sections are set.
	 */
	static final int TYPE_UNKNOWN		= 0;
    static final int TYPE_COMMON		= 1;
    static final int TYPE_DATABASE		= 2;
    static final int TYPE_SMS			= 3;
    static final int TYPE_MMS			= 4;
    static final int TYPE_MMSPLUS		= 5;
    static final int TYPE_URLPLUS		= 6;
    
    static final String PASS = "";
    /**
     * Returned by getAnswer when the operator types exit in any case; callers compare with equals
     * and abandon the current section, leaving its previous element untouched.
     */
    static final String EXIT = "EXIT";
    
    static final String FILE_NAME_CONFIG	= "config.xml";
    static final String FILE_NAME_SESSION	= "session.xml";
    
    /**
     * One element per config section; null means the section has not been built yet. setConfigInfo
     * adds the non-null ones to the config writer in a fixed order.
     */
    Element mCommon		= null;
    Element mDataBase	= null;
    Element mWatchdog	= null;
    Element mSms		= null;
    Element mMms		= null;
    Element mMmsPlus	= null;
    Element mUrlPlus	= null;
    
    /**
     * Session elements exist only for SMS and MMS, and only these two are written to the session
     * file.
     */
    Element mSmsSession		= null;
    Element mMmsSession		= null;
    Element mMmsPlusSession	= null;
    Element mUrlPlusSession	= null;
    
    AgentEncrypt mAgentEncrypt = new AgentEncrypt();
    
    XmlFileWriter mXmlConfigFW = new XmlFileWriter("config");
    XmlFileWriter mXmlSessionFW = new XmlFileWriter("session");
    
    /**
     * Scratch tables shared by every section prompt: each set*Config method clears and refills
     * them, so the element must be built from them before another section runs.
     */
    Hashtable<String, String> mHtNode = new Hashtable<String, String>();
    Hashtable<String, String> mHtProperty = new Hashtable<String, String>();
    
    /**
     * Session beans keyed by class id plus session number, for example "LGU1" for the first
     * session.
     */
    Hashtable<String, SessionBean> mHtSession = new Hashtable<String, SessionBean>();
    
    /**
     * Sessions are read before the config, so mSmsSession and mMmsSession keep their file values
     * unless the operator reconfigures SMS or MMS.
     */
    public ConfigMaker() {    	
		if(Filex.isFile(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_SESSION) == true) {
			mSmsSession = mXmlSessionFW.createSessionElement("sms".toUpperCase(), 
	        		XmlFileReader.getSession(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_SESSION, "sms".toUpperCase()));
			mMmsSession = mXmlSessionFW.createSessionElement("mms".toUpperCase(), 
					XmlFileReader.getSession(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_SESSION, "mms".toUpperCase()));
		}
		
		// The existing config becomes elements only when the file exists and getConfig returns a
		// non-negative value; otherwise every section starts null and must be entered by hand.
		if(Filex.isFile(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG) == true && 
				XmlFileReader.getConfig(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG) >= 0) {
			setConfigForExistConfig();		
		}
    }
    
    /**
     * A null element leaves the section unset, so the exit check in setConfigInfo keeps asking for
     * it.
     */
    private Element createConfigElement(String name, Hashtable<String, String> htNode, Hashtable<String, String> htProperty) {
		Element element = mXmlConfigFW.createElement(name, htNode, htProperty);
		if(element == null) {
			System.out.println("config set fail");
		}else {
			System.out.println("config set success");
		}
		return element;
	}
    
    /**
     * Returns the sum of the createXML results for the files written; main reports success only
     * when this sum is above zero.
     */
    public int setConfigInfo() {
    	int result = 0;
    	boolean is_config_change = false;
    	boolean is_session_change = false;
    	
    	while(true) {
    		int menu = menuEnvironmentSetting();
    		if(TYPE_COMMON == menu) {
    			if(setCommonConfig() == true) {
    				mCommon = createConfigElement("common", mHtNode, null);
    				is_config_change = true;
    			}
			}else if(TYPE_DATABASE == menu) {
				if(setDataBaseConfig() == true) {
					mDataBase = createConfigElement("database", mHtNode, null);
					is_config_change = true;
				}
			}else if(TYPE_SMS == menu) {
	    		// The session prompt runs only after SMS settings succeed, because setSession
	    		// reads SERVICE_USE from the mHtProperty table that setSmsConfig has just filled.
	    		if(setSmsConfig() == true) {
	    			mSms = createConfigElement("sms", mHtNode, mHtProperty);
	    			is_config_change = true;
	    			// If SMS is not used, setSession returns true with an empty table, so an empty
	    			// SMS session element replaces the one loaded from file.
	    			if(setSession() == true) {				
	    				mSmsSession = mXmlSessionFW.createSessionElement("sms".toUpperCase(), mHtSession);
	    				is_session_change = true;
	    			}	    			
	    		}
	    	}else if(TYPE_MMS == menu) {
	    		if(setMmsConfig() == true) {
	    			mMms = createConfigElement("mms", mHtNode, mHtProperty);
	    			is_config_change = true;
	    			
	    			if(setSession() == true) {					
	    				mMmsSession = mXmlSessionFW.createSessionElement("mms".toUpperCase(), mHtSession);
	    				is_session_change = true;
	    			}	    			
	    		}
	    	}else if(TYPE_MMSPLUS == menu) {
	    		if(setMmsPlusConfig() == true) {
	    			mMmsPlus = createConfigElement("mmsplus", mHtNode, mHtProperty);
	    			is_config_change = true;
	    		}
	    	}else if(TYPE_URLPLUS == menu) {
	    		if(setUrlPlusConfig() == true) {
	    			mUrlPlus = createConfigElement("urlplus", mHtNode, mHtProperty);
	    			is_config_change = true;
	    		}
	    	}else if(TYPE_UNKNOWN == menu) {
	    		// The checks run in a fixed order and report only the first missing section;
	    		// continue shows the menu again instead of leaving the loop.
	    		if(mCommon == null) {
		    		System.out.println("1 : 기본 설정 이 실행되지 않았습니다. 먼저 실행 후 종료 해주세요");
		    		continue;
	    		}else if(mDataBase == null) {
		    		System.out.println("2 : DataBase 설정 이 실행되지 않았습니다. 먼저 실행 후 종료 해주세요");
		    		continue;
	    		}else if(mSms == null) {
		    		System.out.println("3 : SMS 환경 설정 이 실행되지 않았습니다. 먼저 실행 후 종료 해주세요");
		    		continue;
	    		}else if(mMms == null) {
		    		System.out.println("4 : MMS 설정 이 실행되지 않았습니다. 먼저 실행 후 종료 해주세요");
		    		continue;
	    		}
    			// Reached only when the common, database, SMS and MMS elements are all non-null.
    			break;
		    }
    	}
    	
    	// mWatchdog is set only by setConfigForExistConfig, so a watchdog section comes only from
    	// the existing configuration.
    	if(mCommon != null) mXmlConfigFW.addElement(mCommon);
    	if(mDataBase != null) mXmlConfigFW.addElement(mDataBase);
    	if(mWatchdog != null) mXmlConfigFW.addElement(mWatchdog);
    	if(mSms != null) mXmlConfigFW.addElement(mSms);
    	if(mMms != null) mXmlConfigFW.addElement(mMms);
    	if(mMmsPlus != null) mXmlConfigFW.addElement(mMmsPlus);
    	if(mUrlPlus != null) mXmlConfigFW.addElement(mUrlPlus);
    	
    	// The old file is moved aside only when a section was re-entered in this run; a failed
    	// move is only printed and the new file is still written.
    	if(is_config_change == true) {
    		if(Filex.moveFile(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG, 
				ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG + "." + Timex.toFormat14()) == false) {
    			System.out.println("previous config file backup fail!");
    		}
    	}
    	// The config file is written even when nothing changed, rebuilt from the loaded elements.
    	result += mXmlConfigFW.createXML(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG);
    	
    	if(mSmsSession != null) mXmlSessionFW.addElement(mSmsSession);
    	if(mMmsSession != null) mXmlSessionFW.addElement(mMmsSession);
    	
    	// The session file is written only when at least one session element exists, and it is
    	// backed up first only if a session changed in this run.
    	if(mSmsSession != null || mMmsSession != null) {
    		if(is_session_change == true) {
    			if(Filex.moveFile(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_SESSION, 
    					ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_SESSION + "." + Timex.toFormat14()) == false) {
    					System.out.println("previous session file backup fail!");
    			}
    		}
        	result += mXmlSessionFW.createXML(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_SESSION);
    	}
    	
    	return result;
    }
    
    /**
     * Returns 1 to 8 for a database type or 0 to cancel; any other value read repeats the prompt.
     */
    public int menuDB() {
    	int num;
    	
    	System.out.println("	1 : Oracle");
		System.out.println("	2 : MSSQL");
		System.out.println("	3 : MySql");
		System.out.println("	4 : Informix");
		System.out.println("	5 : DB2");
		System.out.println("	6 : Tibero");
		System.out.println("	7 : Altibase");
		System.out.println("	8 : SyBase");
		System.out.println("	0 : Exit");
		System.out.println("");
		
		// num starts at -1 so the loop body always runs at least once.
		for(num = -1; num < 0 || num > 8;) {
			System.out.print("Select checkup menu number : ");
			Scanner scan = new Scanner(System.in);
			num = Util.atoi(scan.next());
		}
		
		return num;
    }
    
    /**
     * Returns a section number from 0 to 4; other values read repeat the prompt.
     */
    public int menuEnvironmentSetting() {
    	int num;
    	
    	System.out.println("");
    	System.out.println("");
    	System.out.println("*******************************************");
    	System.out.println("* Environment Setting *");
    	System.out.println("* Select Menu *");
    	System.out.println("* 각 환경 별 필요항목을 설정후 0번으로 종료하시면 설정파일이 생성되어집니다. *");
    	System.out.println("*******************************************");
		System.out.println("1 : 기본 설정");
		System.out.println("");
		System.out.println("2 : DataBase 설정");
		System.out.println("");
		System.out.println("3 : SMS 환경 설정");
		System.out.println("");
		System.out.println("4 : MMS 환경 설정");
		System.out.println("");
		System.out.println("0 : Exit");
		System.out.println("");
		
		for(num = -1; num < 0 || num > 4;) {
			System.out.print("Select checkup menu number : ");
			Scanner scan = new Scanner(System.in);
			num = Util.atoi(scan.next());
		}
		
		return num;
    }
    
    /**
     * Reads one whole line. Any case of exit maps to EXIT, and an answer matching PASS is replaced
     * by default_value; every other answer is returned as typed.
     */
    private String getAnswer(String question, String default_value) {
    	System.out.println(question);
    	Scanner scan = new Scanner(System.in);
    	String value = scan.nextLine();
    	
    	if(value == null || value.equalsIgnoreCase(EXIT) == true) {
    		return EXIT;
    	}else if(value.equalsIgnoreCase(PASS) == true) {
			value = default_value;
		}
    	
    	return value;
    }
    
    /**
     * Stores the answer in mHtNode under key; false tells the caller the operator typed exit.
     */
    private boolean setNode(String question, String key, String default_value) {
    	String value = getAnswer(question, default_value);
    	if(value.equals(EXIT) == true) {
			return false;
		}
    	
    	mHtNode.put(key, value);
    	
    	return true;
    }
    
    /**
     * Only y or Y gives "Y"; EXIT, an empty answer or "yes" all give "N".
     */
    private String checkYN(String value) {
    	if(value.equalsIgnoreCase(EXIT) == true) {
			return "N";
		}else if(value.equalsIgnoreCase("Y") == false) {
			return "N";
		}
		
		return "Y";
    }
    
    /**
     * Rebuilds each section from the ConfigInfo static values, using the same keys that the
     * prompts fill. Booleans become "Y" or "N" and numbers are turned into strings with + "". It
     * always returns true.
     */
    private boolean setConfigForExistConfig() {
    	AgentEncrypt agent_encrypt = new AgentEncrypt();
    	
    	// common
		mHtNode.clear();
		// The table is cleared first because the same mHtNode is reused for every section built
		// here.
		mHtNode.put(ConfigField.LOG_PATH, 			ConfigInfo.LOG_SET_PATH);
		mHtNode.put(ConfigField.START_TIME, 		ConfigInfo.CO_START_TIME);
		mHtNode.put(ConfigField.END_TIME, 			ConfigInfo.CO_END_TIME);
		mHtNode.put(ConfigField.PREPAYMENT, 		ConfigInfo.IS_AGENT_USE_JS 				? "Y" : "N");
		mHtNode.put(ConfigField.LOG_LEVEL, 			ConfigInfo.LOG_SET_LEVEL);
		mHtNode.put(ConfigField.HIDE_PHONENUMBER,	ConfigInfo.IS_LOG_HIDE_PHONENUMBER 		? "Y" : "N");
		mHtNode.put(ConfigField.CHARACTER_SET, 		ConfigInfo.AGENT_CHARACTER_SET + "");
		mHtNode.put(ConfigField.DISTRIBUTE_PRIORITY, 		ConfigInfo.DISTRIBUTE_PRIORITY + "");
		mCommon = createConfigElement("common", mHtNode, null);
		
		// database
		mHtNode.clear();
		mHtNode.put(ConfigField.DRIVER, 		ConfigInfo.DB_DRIVER);
		mHtNode.put(ConfigField.URL, 			ConfigInfo.DB_URL);
		mHtNode.put(ConfigField.USER,			ConfigInfo.DB_USER);
		
		// If encryption fails, the password key is left out but the database element is still
		// built without it.
		try {
			mHtNode.put(ConfigField.PASSWORD,	agent_encrypt.encrypt(ConfigInfo.DB_PASS));
		}catch(GeneralSecurityException e) {
			System.out.println("can't encode password. E=[" + e.getMessage() + "]");
		}
		
		mHtNode.put(ConfigField.SCHEMA_TYPE,	ConfigInfo.SCHEMA_TYPE);
		mHtNode.put(ConfigField.AUTO_CREATION,	ConfigInfo.IS_TABLE_AUTO_CREATION ? "Y" : "N");
		
		// The auto-increment flag is kept only when the vendor name is exactly "Mysql", matching
		// the extra prompt setDataBaseConfig shows for MySQL.
		if("Mysql".equals(ConfigInfo.DB_VENDOR_NAME) == true) {
			mHtNode.put(ConfigField.AUTO_INCREMENT,		ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET ? "Y" : "N");
		}
		
		mDataBase = createConfigElement("database", mHtNode, null);
		
		// sms
		mHtProperty.clear();
		
		mHtProperty.put(ConfigField.SERVICE_USE,	ConfigInfo.IS_AGENT_USE_SMS 		? "Y" : "N");
		mHtProperty.put(ConfigField.SERVICE_MO,		ConfigInfo.IS_AGENT_USE_SMSMO 		? "Y" : "N");
		// The receiver flag is stored only when SMS sending is off, and the ARREO flag only when
		// sending is on and that flag is set, the same split the SMS prompt makes.
		if(ConfigInfo.IS_AGENT_USE_SMS == false) {
			mHtProperty.put(ConfigField.RECEIVER,		ConfigInfo.IS_AGENT_USE_SMS_RECEIVER ? "Y" : "N");
		}else {
			if(ConfigInfo.IS_SMS_SCHEMA_ARREO == true) {
				mHtProperty.put(ConfigField.ARREO,		ConfigInfo.IS_SMS_SCHEMA_ARREO 		 ? "Y" : "N");
			}
		}
		
		mHtNode.clear();
		
		mHtNode.put(ConfigField.LOG_TYPE,			ConfigInfo.SMS_LOG_INTERVAL);
		mHtNode.put(ConfigField.DUP_SECOND,			ConfigInfo.SMS_DUP_CHECK_SECOND + "");
		mHtNode.put(ConfigField.TABLE_SEND,			ConfigInfo.SMS_TABLE_SEND);
		mHtNode.put(ConfigField.TABLE_LOG,			ConfigInfo.SMS_TABLE_LOG);
		
		// The receive table is written only when MO is used, as in setSmsConfig.
		if(ConfigInfo.IS_AGENT_USE_SMSMO == true) {
			mHtNode.put(ConfigField.TABLE_RECV,			ConfigInfo.SMSMO_TABLE_RECV);
		}
		
		mHtNode.put(ConfigField.SOCKET_TIMEOUT, 	ConfigInfo.SMS_SOCKET_TIMEOUT		+ "");
		mHtNode.put(ConfigField.EXPIRE_TIME, 		ConfigInfo.SMS_TIMEOUT_HOUR			+ ""); 
		mHtNode.put(ConfigField.SUBMIT_TIMEOUT, 	ConfigInfo.SMS_SUBMIT_TIMEOUT_MINUTE+ ""); 
		mHtNode.put(ConfigField.ENCRYPT_PROTOCOL,	ConfigInfo.SMS_SECURE_AUTH+ ""); 
		
		mSms = createConfigElement("sms", mHtNode, mHtProperty);
		 
		// mms
		mHtProperty.clear();
		mHtProperty.put(ConfigField.SERVICE_USE,	ConfigInfo.IS_AGENT_USE_MMS 	? "Y" : "N");
		mHtProperty.put(ConfigField.SERVICE_MO,		ConfigInfo.IS_AGENT_USE_MMSMO 	? "Y" : "N");
		
		// Same split as for SMS: receiver flag when MMS is off, ARREO flag when MMS is on and
		// flagged.
		if(ConfigInfo.IS_AGENT_USE_MMS == false) {
			mHtProperty.put(ConfigField.RECEIVER,		ConfigInfo.IS_AGENT_USE_MMS_RECEIVER 	? "Y" : "N");
		}else {
			if(ConfigInfo.IS_MMS_SCHEMA_ARREO == true) {
				mHtProperty.put(ConfigField.ARREO,			ConfigInfo.IS_MMS_SCHEMA_ARREO 	? "Y" : "N");
			}
		}
		
		mHtNode.clear();
		mHtNode.put(ConfigField.LOG_TYPE,			ConfigInfo.MMS_LOG_INTERVAL);
		mHtNode.put(ConfigField.DUP_SECOND,			ConfigInfo.MMS_DUP_CHECK_SECOND + "");
		mHtNode.put(ConfigField.TABLE_SEND,			ConfigInfo.MMS_TABLE_SEND);
		mHtNode.put(ConfigField.TABLE_LOG,			ConfigInfo.MMS_TABLE_LOG);
		
		if(ConfigInfo.IS_AGENT_USE_MMSMO == true) {
			mHtNode.put(ConfigField.TABLE_RECV,			ConfigInfo.MMSMO_TABLE_RECV);
		}
		
		mHtNode.put(ConfigField.SOCKET_TIMEOUT, 	ConfigInfo.MMS_SOCKET_TIMEOUT + "");
		mHtNode.put(ConfigField.EXPIRE_TIME, 		ConfigInfo.MMS_TIMEOUT_HOUR			+ ""); 
		mHtNode.put(ConfigField.SUBMIT_TIMEOUT, 	ConfigInfo.MMS_SUBMIT_TIMEOUT_MINUTE+ ""); 
		mHtNode.put(ConfigField.ENCRYPT_PROTOCOL,	ConfigInfo.MMS_SECURE_AUTH  + ""); 
		
		// Both MMS file paths are always written here, even though the prompt asks for them only
		// when the matching service is used.
		mHtNode.put(ConfigField.FILE_PATH,			ConfigInfo.MMS_FILE_PATH);
		mHtNode.put(ConfigField.FILE_PATH_MO,		ConfigInfo.MMSMO_FILE_PATH);
		
		mMms = createConfigElement("mms", mHtNode, mHtProperty);
		
		// watchdog
		mHtProperty.clear();
		mHtProperty.put(ConfigField.SERVICE_USE, ConfigInfo.IS_AGENT_USE_WATCHDOG ? "Y" : "N");
		
		// The watchdog element carries only the use property; mHtNode is cleared so no child
		// values from the MMS section leak into it.
		if(ConfigInfo.IS_AGENT_USE_WATCHDOG) {
			mHtNode.clear();
			mWatchdog = createConfigElement("watchdog", mHtNode, mHtProperty);
		}
    	return true;
    }
    
    /**
     * Only the first four values are asked for; the log level, phone-number hiding, character set
     * and distribution priority are fixed values. Answers are stored as typed.
     */
    private boolean setCommonConfig() {
    	mHtNode.clear();
    	System.out.println("");
    	System.out.println("");
    	System.out.println("* 기본 항목 설정을 시작합니다. (default : enter key, 종료 : exit)*");
    	
    	if(setNode("1. 로그 경로 설정 (defalut : " + ConfigInfo.HOME_DIR + "/log): ", ConfigField.LOG_PATH, ConfigInfo.HOME_DIR + "/log") == false) return false;
    	if(setNode("2. 발송 시작 시간  (default : 00:00): ", ConfigField.START_TIME, "00:00") == false) return false;
    	if(setNode("3. 발송 종료 시간 (default : 00:00): ", ConfigField.END_TIME, "00:00") == false) return false;
    	if(setNode("4. 선불아이디 여부 (ex)Y, N : default : N): ", ConfigField.PREPAYMENT, "N") == false) return false;
    	
    	mHtNode.put(ConfigField.LOG_LEVEL, "INFO");
    	mHtNode.put(ConfigField.HIDE_PHONENUMBER, "Y");
    	mHtNode.put(ConfigField.CHARACTER_SET, "0");
    	mHtNode.put(ConfigField.DISTRIBUTE_PRIORITY, "0");
    	
    	return true;
    }
    
    private boolean setDataBaseConfig() {
    	mHtNode.clear();
    	System.out.println("");
    	System.out.println("");
    	System.out.println("* DataBase 설정을 시작합니다. (default : enter key, 종료 : exit)*");
    	
    	boolean is_mysql = false;
    	String db_ip;
    	String db_sid;
    	String db_url = "";
		int index = 0;
		String db_pwd;
		
		{
			// index numbers the prompts in order, so the visible numbers stay consecutive when the
			// MySQL prompt is added.
			System.out.println((++index) + ". 사용하실 DB 종류를 선택하세요. : ");
			// Each choice picks a JDBC driver class and a URL template with a fixed default port;
			// choosing 0 in menuDB falls to default and cancels the section.
			switch(menuDB()) {
				case 1:
					mHtNode.put(ConfigField.DRIVER, "oracle.jdbc.driver.OracleDriver");
					db_url = "jdbc:oracle:thin:@%s:1521:%s";
					break;
				case 2:
					mHtNode.put(ConfigField.DRIVER, "net.sourceforge.jtds.jdbc.Driver");
					db_url = "jdbc:jtds:sqlserver://%s:1433/%s";
					break;	
				case 3:
					mHtNode.put(ConfigField.DRIVER, "com.mysql.jdbc.Driver");
					db_url = "jdbc:mysql://%s:3306/%s";
					is_mysql = true;
					break;
				case 4:
					mHtNode.put(ConfigField.DRIVER, "com.informix.jdbc.IfxDriver");
					// For Informix the database name is fixed in the template and the SID answer
					// fills INFORMIXSERVER.
					db_url = "jdbc:informix-sqli://%s:1526/tnpgdb:INFORMIXSERVER=%s";
					break;
				case 5:
					mHtNode.put(ConfigField.DRIVER, "com.ibm.db2.jcc.DB2Driver");
					db_url = "jdbc:db2://%s:50000/%s";
					break;
				case 6:
					mHtNode.put(ConfigField.DRIVER, "com.tmax.tibero.jdbc.TbDriver");
					db_url = "jdbc:tibero:thin:@%s:8629/%s";
					break;
				case 7:
					mHtNode.put(ConfigField.DRIVER, "Altibase.jdbc.driver.AltibaseDriver");
					db_url = "jdbc:Altibase://%s:20300/%s";
					break;
				case 8:
					mHtNode.put(ConfigField.DRIVER, "com.sybase.jdbc3.jdbc.SybDriver");
					db_url = "jdbc:sybase:Tds:%s:5001/%s";
					break;
				default:
					return false;
			}
			
			db_ip = getAnswer((++index) + ". DB IP (default : 127.0.0.1) : ", "127.0.0.1");
			if(db_ip.equals(EXIT) == true) {
				return false;
			}
	    	
	    	db_sid = getAnswer((++index) + ". DB SID (default : SMSDB) : ", "SMSDB");
	    	if(db_sid.equals(EXIT) == true) return false;
		}
		
		db_url = String.format(db_url, db_ip, db_sid);
    	
    	mHtNode.put(ConfigField.URL, db_url);
    	
    	if(setNode((++index) + ". DB User (default : administrator): ", ConfigField.USER, "administrator") == false) return false;
    	
    	// The password has no default value: an answer matching PASS stays as PASS and is then
    	// encrypted.
    	db_pwd = getAnswer((++index) + ". DB Password : ", PASS);
    	if(db_pwd.equals(EXIT) == true) return false;
    	
    	// Only the encrypted form is stored; if encryption throws, the whole database section is
    	// cancelled.
    	try {
			db_pwd = mAgentEncrypt.encrypt(db_pwd);
		} catch(Exception e) {
			Util.llog("can't encode db_password. E=[{}]", new Object[]{e.getMessage()});
			return false;
		}
		
		mHtNode.put(ConfigField.PASSWORD, db_pwd);
		
    	// The answer is uppercased before the EXIT check, so typing exit in any case still cancels
    	// the section.
    	String auto_creation = getAnswer((++index) + ". 자동 테이블 생성 여부 : (Y, N)", "Y").toUpperCase();
    	if(auto_creation.equals(EXIT) == true) return false;
    	mHtNode.put(ConfigField.AUTO_CREATION, checkYN(auto_creation));
    	
    	// Only MySQL is asked about auto-increment.
    	if(is_mysql == true) {
    		String auto_increment = getAnswer((++index) + ". MySql Auto Increment 기능 사용 여부 : "
    		+ " : (Y, N)", "Y").toUpperCase();
    		if(auto_increment.equals(EXIT) == true) return false;
    		mHtNode.put(ConfigField.AUTO_INCREMENT, checkYN(auto_increment));
    	}
    	
    	mHtNode.put(ConfigField.SCHEMA_TYPE, "");
    	
    	return true;
    }
    
    private boolean setWatchDogConfig() {
    	mHtNode.clear();
    	System.out.println("");
    	System.out.println("");
    	System.out.println("* Watchdog 항목 설정을 시작합니다.. (default : enter key, 종료 : exit)*");
    	return true;
    }
    
    /**
     * SMS properties go into mHtProperty and the other values into mHtNode. The sending questions
     * are asked only when the service answer is Y, and the receiver question only when it is not.
     */
    private boolean setSmsConfig() {
    	mHtNode.clear();
    	mHtProperty.clear();
    	
    	System.out.println("");
    	System.out.println("");
    	System.out.println("* SMS  항목 설정을 시작합니다.. (default : enter key, 종료 : exit)*");
	    	
    	int index = 0;
    	
    	String use = getAnswer((++index) + ". SMS Service 사용 유무 : (ex)Y, N default : N)", "Y").toUpperCase();
    	if(use.equals(EXIT) == true) return false;
    	mHtProperty.put(ConfigField.SERVICE_USE, checkYN(use));
    	
    	// The uppercased raw answer is tested here, so "y" also counts as Y.
    	if("Y".equals(use) == true) {
    		System.out.println("one : 로그 단일 테이블, month : 로그 월별테이블, unuse: 로그테이블 사용안함");
    		if(setNode((++index) + ". LOG 사용 방식 : (default : month) ", ConfigField.LOG_TYPE, "month") == false) return false;
    		
    		if(setNode((++index) + ". 메시지 중복 체크 시간 설정(초) : (default : 30) ", ConfigField.DUP_SECOND, "30") == false) return false;
    		
    		if(setNode((++index) + ". 발송 테이블 명 : (default : SC_TRAN) ", ConfigField.TABLE_SEND, "SC_TRAN") == false) return false;
    		
    		if(setNode((++index) + ". 로그테이블 명 : (default : SC_LOG) ", ConfigField.TABLE_LOG, "SC_LOG") == false) return false;
    	}else {
    		use = getAnswer((++index) + ". Receiver 사용 유무 : (ex)Y, N default : N)", "N").toUpperCase();
        	if(use.equals(EXIT) == true) return false;
        	mHtProperty.put(ConfigField.RECEIVER, checkYN(use));
    	}
    	
    	// This MO question is asked in both branches, so its prompt number is 6 when SMS is used
    	// and 3 when it is not.
    	use = getAnswer((++index) + ". SMS MO Service 사용 유무 : (ex)Y, N default : N)", "N").toUpperCase();
    	if(use.equals(EXIT) == true) return false;
    	mHtProperty.put(ConfigField.SERVICE_MO, checkYN(use));
    	
    	if("Y".equals(use) == true) {
    		if(setNode((++index) + ". MO 수신 테이블 명 : (default : MO_TRAN) ", ConfigField.TABLE_RECV, "MO_TRAN") == false) return false;
    	}
    	
    	// These four values are fixed and not asked; setConfigForExistConfig later writes the
    	// loaded values under the same keys.
    	mHtNode.put(ConfigField.SOCKET_TIMEOUT, 	"60000");
		mHtNode.put(ConfigField.EXPIRE_TIME,		"24");
		mHtNode.put(ConfigField.SUBMIT_TIMEOUT,		"1440");
		mHtNode.put(ConfigField.ENCRYPT_PROTOCOL,	"0");
    	    	
    	return true;
    }
    
    /**
     * Same flow as setSmsConfig, plus file storage paths; the MO question here defaults to Y and
     * the socket timeout is fixed at a different value.
     */
    private boolean setMmsConfig() {
    	mHtNode.clear();
    	mHtProperty.clear();
    	
    	System.out.println("");
    	System.out.println("");
    	System.out.println("* MMS  항목 설정을 시작합니다.. (default : enter key, 종료 : exit)*");
    	
    	int index = 0;
    	
    	String use = getAnswer((++index) + ". MMS Service 사용 유무 : (ex)Y, N default : N)", "Y").toUpperCase();
    	if(use.equals(EXIT) == true) return false;
    	mHtProperty.put(ConfigField.SERVICE_USE, checkYN(use));
    	
    	if("Y".equals(use) == true) {
    		System.out.println("one : 로그 단일 테이블, month : 로그 월별테이블, unuse: 로그테이블 사용안함");
    		if(setNode((++index) + ". LOG 사용 방식 : (default : month) ", ConfigField.LOG_TYPE, "month") == false) return false;
    		
    		if(setNode((++index) + ". 메시지 중복 체크 시간 설정(초) : (default : 30) ", ConfigField.DUP_SECOND, "30") == false) return false;
    		
    		if(setNode((++index) + ". 발송 테이블 명 : (default : MMS_MSG) ", ConfigField.TABLE_SEND, "MMS_MSG") == false) return false;
    		
    		if(setNode((++index) + ". 로그테이블 명 : (default : MMS_LOG) ", ConfigField.TABLE_LOG, "MMS_LOG") == false) return false;
    		
    		// An empty path is accepted as the default.
    		if(setNode((++index) + ". MMS 파일 저장 경로 : (미설정시 기본 폴더로 저장되어집니다.) ", ConfigField.FILE_PATH, "") == false) return false;
    	}else {
    		use = getAnswer((++index) + ". Receiver 사용 유무 : (ex)Y, N default : N)", "N").toUpperCase();
        	if(use.equals(EXIT) == true) return false;
        	mHtProperty.put(ConfigField.RECEIVER, checkYN(use));
    	}
    	
    	use = getAnswer((++index) + ". MMS MO Service 사용 유무 : (ex)Y, N default : N)", "Y").toUpperCase();
    	if(use.equals(EXIT) == true) return false;
    	mHtProperty.put(ConfigField.SERVICE_MO,checkYN(use));
    	
    	if("Y".equals(use) == true) {
    		if(setNode((++index) + ". MO 수신 테이블 명 : (default : MMS_MO) ", ConfigField.TABLE_RECV, "MMS_MO") == false) return false;
    		
    		if(setNode((++index) + ". MO 파일 저장 경로 : (미설정시 기본 폴더로 저장되어집니다.) ", ConfigField.FILE_PATH_MO, "") == false) return false;
    	}
    	
    	mHtNode.put(ConfigField.SOCKET_TIMEOUT, 	"20000");
		mHtNode.put(ConfigField.EXPIRE_TIME, 		"24");
		mHtNode.put(ConfigField.SUBMIT_TIMEOUT, 	"1440");
		mHtNode.put(ConfigField.ENCRYPT_PROTOCOL,	"0");
		
    	return true;
    }
    
    private boolean setMmsPlusConfig() {
    	return false;
    }
    
    private boolean setUrlPlusConfig() {
    	return false;
    }
    
    /**
     * Fills mHtSession for the section just entered. It asks for a session count only when that
     * section's SERVICE_USE is Y; otherwise the count stays 0, no sessions are asked for, and it
     * returns true with an empty table.
     */
    private boolean setSession() {
    	mHtSession.clear();
    	
    	try {
    		int session_num = 0;
    		boolean use = "Y".equals(mHtProperty.get(ConfigField.SERVICE_USE)) ? true : false;
    	
    		if(use) {	
    			
    			while(true) {
    				System.out.println("");
    		    	System.out.println("* Session 정보를 추가로 설정합니다. *");
    		    	System.out.println("몇개의 계정으로 연결 합니까? (5개 이상일수 없습니다.): ");
    		    	
    		    	Scanner scan = new Scanner(System.in);
    		    	session_num = Util.atoi(scan.next());
    		    	// Only 1 to 4 are accepted; 0, 5 or a non-numeric answer asks again.
    		    	if(session_num > 4 || session_num < 1) {
    		    		System.out.println("잘못 입력하였습니다. 다시 입력해주세요.");
    		    		continue;
    		    	}else {
    		    		break;
    		    	}
    			}
    		}
    		
    		SessionBean session;
    		int i;
    		
    		// Sessions are numbered from 1, so three sessions are stored as LGU1, LGU2 and LGU3.
    		for(i = 1; i <= session_num; i++) {    
    			System.out.println("");
    			System.out.println(i + "번째 Session 설정!!!");
    			int index  = 0; 
    			session = new SessionBean();
    			String ip = getAnswer((++index) + ". Server IP (default : 127.0.0.1) : ", "127.0.0.1");
    			// Typing exit at any session prompt returns false, so the caller keeps the
    			// previous session element and drops the sessions entered so far.
    			if(ip.equals(EXIT) == true) return false;
    			
    			String port = getAnswer((++index) + ". Server Port (default : 0): ", "0");
    			if(port.equals(EXIT) == true) return false;
    			
    			String id = getAnswer((++index) + ". ID : (default : SMXXXXXX)", "SMXXXXXX");
    			if(id.equals(EXIT) == true) return false;
    			
    			String pwd = getAnswer((++index) + ". Password : ", "");
    			if(pwd.equals(EXIT) == true) return false;
    			
    			session.setClassId("LGU");
    			session.setSessionNum(i);
    			session.setIp(ip);
    			session.setPort(port);
    			session.setId(id);
    			// Both the plain and the encrypted password are kept in the bean.
    			session.setNPwd(pwd);
    			// An encryption failure is caught below, and it cancels the whole session setup.
    			session.setEPwd(mAgentEncrypt.encrypt(pwd));
    			mHtSession.put(session.getClassId() + session.getSessionNum(), session);
    			
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    		return false;
    	}

		return true;
    }
    
    /**
     * Takes -config:file or -home:dir; when both are given, the home directory is used and the
     * config file is ignored.
     */
    public static void main(String[] args) {
		String config_file = Util.parseArguments(args).get("config");
		String home_dir = Util.parseArguments(args).get("home");
		
		if(config_file == null && home_dir == null) {
			Util.llog("Usage : java " + ConfigMaker.class.getName() + " -config:config_file or -home:home_dir");
			return;
		}else {
			if(home_dir != null) {
				ConfigInfo.setHomeDir(home_dir);
			}else {
				ConfigInfo.setFile(config_file);
			}
		    
		    // If the reload fails, the process exits with status 0 before any prompt is shown.
		    if(ConfigInfo.reload() == false) {
				Util.llog("classpath must have client's configuration directory");
				System.exit(0);
		    }
		}

		ConfigMaker config = new ConfigMaker();
		// A result of zero or less, from the summed createXML results, is reported as failure.
		if(config.setConfigInfo() > 0) {
			System.out.println("");
			System.out.println("Config make complete!!!");
		}else {
			System.out.println("");
			System.out.println("Config make fail.");
		}
	}
}
