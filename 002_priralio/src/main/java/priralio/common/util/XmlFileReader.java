/*
 * Reads the agent's XML files with JDOM and turns them into either static settings or lookup
 * tables. getConfig walks the category elements of the main configuration file and writes each
 * recognised value into ConfigInfo's static fields. getSession builds one SessionBean per
 * connection type of a single service. getHashTableFromFile and getHashTableFromInputStream parse
 * a document once and pass it to one private builder, chosen by the TYPE value, that returns a
 * string-to-string Hashtable. getSession reads ConfigInfo.IS_AGENT_USE_ENCRYPTION, so that flag
 * must already hold its intended value before getSession runs.
 */
package priralio.common.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import priralio.common.conf.ConfigField;
import priralio.common.conf.ConfigInfo;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import bririvio.sql.error.DBVendorName;
import bririvio.util.Util;

/**
 * XML 파일 처리들을 담당하는 클래스<br>
 * 
 * @see java.util.Hashtable
 */
public class XmlFileReader {
	/**
	 * Position of the type element that getSchemaCovert reads for SCHEMA_CONVERT_MSG; TELCO_TYPE
	 * is the position used for SCHEMA_CONVERT_TELCO.
	 */
	private final static int MSG_TYPE = 0;
	private final static int TELCO_TYPE = 1;

	/**
	 * XML문서에서 해당 태그의 데이타 값을 읽어옴
	 * 
	 * @param Element
	 *            parent_element 부모 태그요소 오브젝트
	 * @param String
	 *            name 찾을 태그명
	 * @return 해당 태그내의 데이타 (없으면 빈 문자열)
	 */
	public static String getElementText(Element parent_element, String name) {
		String text;

		// A null parent and a missing child both give the empty string, so callers in getConfig
		// never receive null and can call equalsIgnoreCase or length on the result without a
		// check.
		if (parent_element != null) {
			Element element = parent_element.getChild(name);

			if (element != null) {
				// getText returns the child's text as written, without trimming, so surrounding
				// spaces in the file stay in the value.
				text = element.getText();
				return text;
			}
		}
		return "";
	}

	/**
	 * Returns the named attribute's value from the element itself, not from a child, or the empty
	 * string when the element or the attribute is absent; getConfig uses it for the on/off
	 * switches written as attributes on a category tag.
	 */
	public static String getAttributeValue(Element parent_element,
			String attribute_name) {
		String value;

		if (parent_element != null) {
			Attribute attribute = parent_element.getAttribute(attribute_name);

			if (attribute != null) {
				value = attribute.getValue();
				return value;
			}
		}
		return "";
	}

	/**
	 * 설정파일을 읽어옮 각각의 변수값들이 초기화됨<br>
	 * 해당 설정값들은 모두 ConfigInfo 클래스의 스태틱 멤버변수에 저장됨.<br>
	 * 
	 * @param String
	 *            file 환경 설정 파일명
	 * @return 에러값(-1:태그요소 없음, -2:예외 발생, 0:정상동작)
	 */
	public static int getConfig(String file) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// These two features tell the SAX parser not to load external general or parameter
			// entities while it reads the file.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new FileInputStream(file));

			Element root = doc.getRootElement();
			List<Element> list = root.getChildren("category");

			if (list == null) {
				return -1;
			}

			// Categories are handled in document order, and names other than those below are
			// ignored. If a category name appears twice, the later block overwrites the fields set
			// by the earlier one.
			for (int i = 0; i < list.size(); i++) {
				Element category = list.get(i);
				String name = category.getAttributeValue("name");

				if ("common".equals(name)) {
					ConfigInfo.LOG_SET_LEVEL = getElementText(category,
							ConfigField.LOG_LEVEL);
					ConfigInfo.LOG_SET_PATH = getElementText(category,
							ConfigField.LOG_PATH);
					ConfigInfo.CO_START_TIME = getElementText(category,
							ConfigField.START_TIME);
					ConfigInfo.CO_END_TIME = getElementText(category,
							ConfigField.END_TIME);
					// Each flag is true only for the text Y in any case. An absent element gives
					// the empty string, so the flag becomes false.
					ConfigInfo.IS_LOG_HIDE_PHONENUMBER = "Y"
							.equalsIgnoreCase(getElementText(category,
									ConfigField.HIDE_PHONENUMBER));
					ConfigInfo.IS_AGENT_USE_JS = "Y"
							.equalsIgnoreCase(getElementText(category,
									ConfigField.PREPAYMENT));
					ConfigInfo.AGENT_CHARACTER_SET = Util
							.atoi(getElementText(category,
									ConfigField.CHARACTER_SET));
					ConfigInfo.DISTRIBUTE_PRIORITY = Util.atoi(getElementText(
							category, ConfigField.DISTRIBUTE_PRIORITY));
				} else if ("database".equals(name)) {
					ConfigInfo.DB_USER = getElementText(category,
							ConfigField.USER);
					AgentEncrypt agent_encrypt = new AgentEncrypt();
					// The password is stored in the file in encrypted form and is decrypted here
					// before it is placed in ConfigInfo.DB_PASS.
					ConfigInfo.DB_PASS = agent_encrypt.getDecryptedString(
							getElementText(category, ConfigField.PASSWORD));
					ConfigInfo.DB_DRIVER = getElementText(category,
							ConfigField.DRIVER);
					ConfigInfo.DB_URL = getElementText(category,
							ConfigField.URL);

					// The vendor name is looked up only when a driver is given. With an empty
					// driver element, DB_VENDOR_NAME keeps whatever value it already held.
					if (ConfigInfo.DB_DRIVER.length() != 0) {
						ConfigInfo.DB_VENDOR_NAME = DBVendorName
								.getVendorName(ConfigInfo.DB_DRIVER);
					}

					// This must follow the vendor lookup, because APP_INFO is derived from
					// DB_VENDOR_NAME.
					ConfigInfo.APP_INFO = AppVersion
							.version(ConfigInfo.DB_VENDOR_NAME);
					ConfigInfo.SCHEMA_TYPE = getElementText(category,
							ConfigField.SCHEMA_TYPE);
					ConfigInfo.IS_TABLE_AUTO_CREATION = "Y"
							.equalsIgnoreCase(getElementText(category,
									ConfigField.AUTO_CREATION));
					ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET = "Y"
							.equalsIgnoreCase(getElementText(category,
									ConfigField.AUTO_INCREMENT));
				} else if ("sms".equals(name)) {
					// The service switches for sms are attributes of the category tag, while the
					// table names, timeouts and intervals below are the texts of its child
					// elements.
					ConfigInfo.IS_AGENT_USE_SMS = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.SERVICE_USE));
					ConfigInfo.IS_AGENT_USE_SMSMO = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.SERVICE_MO));
					ConfigInfo.IS_AGENT_USE_SMS_RECEIVER = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.RECEIVER));
					ConfigInfo.IS_SMS_SCHEMA_ARREO = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.ARREO));
					ConfigInfo.SMS_LOG_INTERVAL = getElementText(category,
							ConfigField.LOG_TYPE);
					ConfigInfo.SMS_TABLE_SEND = getElementText(category,
							ConfigField.TABLE_SEND);
					ConfigInfo.SMS_TABLE_LOG = getElementText(category,
							ConfigField.TABLE_LOG);
					ConfigInfo.SMS_DUP_CHECK_SECOND = Util
							.atoi(getElementText(category,
									ConfigField.DUP_SECOND));
					ConfigInfo.SMSMO_TABLE_RECV = getElementText(category,
							ConfigField.TABLE_RECV);
					ConfigInfo.SMS_SOCKET_TIMEOUT = Util
							.atoi(getElementText(category,
									ConfigField.SOCKET_TIMEOUT));
					ConfigInfo.SMS_TIMEOUT_HOUR = Util.atoi(getElementText(
							category, ConfigField.EXPIRE_TIME));
					ConfigInfo.SMS_SUBMIT_TIMEOUT_MINUTE = Util
							.atoi(getElementText(category,
									ConfigField.SUBMIT_TIMEOUT));
					ConfigInfo.SMS_SECURE_AUTH = Util
							.atoi(getElementText(category,
									ConfigField.ENCRYPT_PROTOCOL));
				} else if ("watchdog".equals(name)) {
					ConfigInfo.IS_AGENT_USE_WATCHDOG = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.SERVICE_USE));
				} else if ("mms".equals(name)) {
					ConfigInfo.IS_AGENT_USE_MMS = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.SERVICE_USE));
					ConfigInfo.IS_AGENT_USE_MMSMO = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.SERVICE_MO));
					ConfigInfo.IS_AGENT_USE_MMS_RECEIVER = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.RECEIVER));
					ConfigInfo.IS_MMS_SCHEMA_ARREO = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.ARREO));
					ConfigInfo.MMS_LOG_INTERVAL = getElementText(category,
							ConfigField.LOG_TYPE);
					ConfigInfo.MMS_TABLE_SEND = getElementText(category,
							ConfigField.TABLE_SEND);
					ConfigInfo.MMS_TABLE_LOG = getElementText(category,
							ConfigField.TABLE_LOG);
					ConfigInfo.MMS_DUP_CHECK_SECOND = Util
							.atoi(getElementText(category,
									ConfigField.DUP_SECOND));
					ConfigInfo.MMSMO_TABLE_RECV = getElementText(category,
							ConfigField.TABLE_RECV);
					ConfigInfo.MMS_SOCKET_TIMEOUT = Util
							.atoi(getElementText(category,
									ConfigField.SOCKET_TIMEOUT));
					ConfigInfo.MMS_TIMEOUT_HOUR = Util.atoi(getElementText(
							category, ConfigField.EXPIRE_TIME));
					ConfigInfo.MMS_SUBMIT_TIMEOUT_MINUTE = Util
							.atoi(getElementText(category,
									ConfigField.SUBMIT_TIMEOUT));
					ConfigInfo.MMS_SECURE_AUTH = Util
							.atoi(getElementText(category,
									ConfigField.ENCRYPT_PROTOCOL));
					ConfigInfo.MMS_FILE_PATH = getElementText(category,
							ConfigField.FILE_PATH);
					ConfigInfo.MMSMO_FILE_PATH = getElementText(category,
							ConfigField.FILE_PATH_MO);
				} else if ("urlplus".equals(name)) {
					ConfigInfo.IS_AGENT_USE_URLPLUS = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.SERVICE_USE));
					ConfigInfo.IS_URLPLUS_USE_STATS = "Y".equalsIgnoreCase(getElementText(
							category, ConfigField.STATS));
					// The urlplus and mmsplus blocks use the same child element names as sms and
					// mms for log type, tables, duplicate window and timeouts, but write them into
					// their own ConfigInfo fields.
					ConfigInfo.URLPLUS_LOG_INTERVAL = getElementText(category, ConfigField.LOG_TYPE);
					ConfigInfo.URLPLUS_TABLE_SEND = getElementText(category, ConfigField.TABLE_SEND);
					ConfigInfo.URLPLUS_TABLE_LOG = getElementText(category, ConfigField.TABLE_LOG);
					ConfigInfo.URLPLUS_TABLE_STATS = getElementText(category, ConfigField.TABLE_STATS);
					ConfigInfo.URLPLUS_STATS_URL = getElementText(category, ConfigField.STATS_URL);
					ConfigInfo.URLPLUS_STATS_INTERVAL = Util.atoi(getElementText(category,
							ConfigField.STATS_INTERVAL));
					ConfigInfo.URLPLUS_INSTALL_TYPE = getElementText(category, ConfigField.INSTALL_TYPE);
					ConfigInfo.URLPLUS_DUP_CHECK_SECOND = Util.atoi(getElementText(category,
							ConfigField.DUP_SECOND));
					ConfigInfo.URLPLUS_SOCKET_TIMEOUT = Util.atoi(getElementText(category,
							ConfigField.SOCKET_TIMEOUT));
					ConfigInfo.URLPLUS_TIMEOUT_HOUR = Util.atoi(getElementText(category,
							ConfigField.EXPIRE_TIME));
					ConfigInfo.URLPLUS_SUBMIT_TIMEOUT_MINUTE = Util.atoi(getElementText(category,
							ConfigField.SUBMIT_TIMEOUT));
				} else if ("mmsplus".equals(name)) {
					ConfigInfo.IS_AGENT_USE_MMSPLUS = "Y".equalsIgnoreCase(getAttributeValue(
							category, ConfigField.SERVICE_USE));
					ConfigInfo.MMSPLUS_LOG_INTERVAL = getElementText(category, ConfigField.LOG_TYPE);
					ConfigInfo.MMSPLUS_TABLE_SEND = getElementText(category, ConfigField.TABLE_SEND);
					ConfigInfo.MMSPLUS_TABLE_LOG = getElementText(category, ConfigField.TABLE_LOG);
					ConfigInfo.MMSPLUS_TABLE_TEMPLATE = getElementText(category, ConfigField.TABLE_TEMPLATE);
					ConfigInfo.MMSPLUS_DUP_CHECK_SECOND = Util.atoi(getElementText(category, ConfigField.DUP_SECOND));
					ConfigInfo.MMSPLUS_SOCKET_TIMEOUT = Util.atoi(getElementText(category, ConfigField.SOCKET_TIMEOUT));
					ConfigInfo.MMSPLUS_TIMEOUT_HOUR = Util.atoi(getElementText(category, ConfigField.EXPIRE_TIME));
					ConfigInfo.MMSPLUS_SUBMIT_TIMEOUT_MINUTE = Util.atoi(getElementText(category, ConfigField.SUBMIT_TIMEOUT));
					ConfigInfo.MMSPLUS_ENC_COLUMN = getElementText(category, ConfigField.ENC_COLUMN);
				}
			}
		} catch (Exception e) {
			// Any parse or read error ends the method with -2. Fields assigned from categories
			// handled before the failure keep their new values.
			return -2;
		}
		return 0;
	}

	/**
	 * 게이트웨이에 접속할 때 접속 환경정보를 가져옴<br>
	 * 
	 * @param String
	 *            file 환경 설정 파일명
	 * @param String
	 *            module_name 대문자 서비스명
	 * @return 갯수별 설정 정보
	 */
	public static Hashtable<String, SessionBean> getSession(String file,
			String module_name) {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new FileInputStream(file));

			Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();

			Element root = doc.getRootElement();
			// Only the service element whose upper-cased name attribute equals module_name is
			// used, so module_name must be passed in upper case.
			List<Element> list = root.getChildren("service");

			if (list == null) {
				return null;
			}

			for (int i = 0; i < list.size(); i++) {
				// A service element without a name attribute causes a NullPointerException here,
				// which the outer catch turns into a null result.
				String service = (list.get(i))
						.getAttributeValue("name").toUpperCase();

				if (module_name.equals(service)) {
					List<Element> list_type = (list.get(i))
							.getChildren("type");
					for (int j = 0; j < list_type.size(); j++) {
						String name = (list_type.get(j))
								.getAttributeValue("name");
						String num = (list_type.get(j))
								.getAttributeValue("num");

						// One SessionBean is built for each type element. The class id comes from
						// its name attribute and the session count from its num attribute.
						SessionBean session = new SessionBean();
						session.setClassId(name);
						session.setSessionNum(Util.atoi(num));

						List<Element> list_code = (list_type.get(j))
								.getChildren("code");
						// The code ids are checked with separate if statements rather than an else
						// chain. If an id repeats, the later code element overwrites the earlier
						// value.
						for (int x = 0; x < list_code.size(); x++) {
							Element code = list_code.get(x);
							String id = code.getAttributeValue("id");
							String desc = code.getAttributeValue("desc");

							if ("IP".equals(id)) {
								session.setIp(desc);
							}
							if ("PORT".equals(id)) {
								session.setPort(desc);
							}
							if ("ID".equals(id)) {
								session.setId(desc);
							}
							if ("PWD".equals(id)) {
								// With encryption on, the bean keeps the encrypted text as EPwd,
								// and the decrypted text continues to setNPwd. With encryption
								// off, the file value is stored unchanged as NPwd.
								if (ConfigInfo.IS_AGENT_USE_ENCRYPTION == true) {
									AgentEncrypt agent_encrypt = new AgentEncrypt();
									session.setEPwd(desc);
									desc = agent_encrypt.getDecryptedString(desc);
								}
								session.setNPwd(desc);
							}
							if ("KEY".equals(id)) {
								session.setPKey(desc);
							}
							if ("SEND_CPS".equals(id)) {
								session.setCps(Util.atoi(desc));
							}
							if ("SEND_RATIO".equals(id)) {
								session.setSendRatio(Util.atoi(desc));
							}
							if ("EMERGENCY_TEL".equals(id)) {
								List<Element> list_user = code.getChildren("user");
								
								// Only tel attributes of at least 11 characters are added. A user
								// element without tel, or with a shorter value, is skipped without
								// an error.
								for (int y = 0; y < list_user.size(); y++) {
									Element user = list_user.get(y);
									String tel = user.getAttributeValue("tel");
									if ( tel != null && tel.length() >= 11) {
										session.addEmergencyTel(tel);
									}
								}
							}
							if ("EMERGENCY_CALLBACK".equals(id)) {
								session.setEmergencyCallback(desc);
							}
							if ("EMERGENCY_MSG".equals(id)) {
								session.setEmergencyMsg(desc);
							}

						}

						// The key joins the upper-cased service, an underscore, the type name and
						// the raw num text. For example, service SMS, type A and num 2 give the
						// key SMS_A2.
						ht_session.put(service + "_" + name + num, session);
					}
				}
			}
			return ht_session;
		} catch (Exception e) {
			// Any failure, including a missing attribute or an unreadable file, returns null
			// rather than a partial table.
			return null;
		}
	}

	/**
	 * sql-map 정보를 Hashtable에 담아서 보내줌
	 * 
	 * @param Document
	 *            doc
	 * @return Hashtable 테이블의 정보가 담긴 Hashtable
	 */
	private static Hashtable<String, String> getSqlMap(Document doc) {
		// Maps each sql element's id attribute to the trimmed text of its statement child.
		// Hashtable rejects null keys and values, so an sql element lacking either one throws, and
		// the public callers return null.
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		Element root = doc.getRootElement();
		List<Element> list = root.getChildren("sql");

		for (int i = 0; i < list.size(); i++) {
			Element e = list.get(i);
			ht_querys.put(e.getAttributeValue("id"),
					e.getChildTextTrim("statement"));
		}

		return ht_querys;

	}

	/**
	 * code-map 정보를 Hashtable에 담아서 보내줌<br>
	 * 
	 * @param Document
	 *            doc
	 * @return Hashtable 테이블의 정보가 담긴 Hashtable
	 */
	private static Hashtable<String, String> getResultDescript(Document doc) {
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		Element root = doc.getRootElement();
		String arrs[] = null;

		List<Element> list = root.getChildren("code");
		for (int i = 0; i < list.size(); i++) {
			Element e = list.get(i);
			// One description is stored under several keys, one for each piece Util.explode
			// returns from the comma-separated msgtype attribute. If those pieces are SMS and MMS
			// and the result is 1000, the keys are SMS-1000 and MMS-1000.
			arrs = Util.explode(e.getAttributeValue("msgtype"), ",");
			for (int j = 0; j < arrs.length; j++) {
				ht_querys.put(
						arrs[j] + "-" + e.getChildTextTrim("result"),
						e.getChildTextTrim("description"));
			}
		}

		return ht_querys;

	}

	/**
	 * status-map 정보를 Hashtable에 담아서 보내줌<br>
	 * 
	 * @param Document
	 *            doc
	 * @return Hashtable 테이블의 정보가 담긴 Hashtable
	 */
	private static Hashtable<String, String> getReconnectionTime(Document doc) {
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		Element root = doc.getRootElement();

		// Maps each status element's code text to its milliseconds text. Both are stored as
		// strings, so callers must convert the delay to a number themselves.
		List<Element> list = root.getChildren("status");
		for (int i = 0; i < list.size(); i++) {
			Element e = list.get(i);
			ht_querys
					.put(e.getChildTextTrim("code"),
							e.getChildTextTrim("milliseconds"));
		}

		return ht_querys;
	}

	/**
	 * 스키마 변환 코드표를 Hashtable에 담아서 보내줌<br>
	 * 첫 번째 type 요소는 메시지 코드(변환코드 -> LGU 코드),
	 * 두 번째 type 요소는 통신사 코드(LGU 코드 -> 변환코드)로 사용함
	 */
	private static Hashtable<String, String> getSchemaCovert(Document doc,
			TYPE type) {
		// Only the type element chosen by position is read, and every child element of it becomes
		// one entry. The message table maps converted_code to lgu_code, and the telco table maps
		// the reverse.
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		Element root = doc.getRootElement();
		List<Element> list = root.getChildren("type");
		List<Element> list_child;
		if (list != null) {
			if (type == TYPE.SCHEMA_CONVERT_MSG) {
				// If the document has fewer type elements than this index needs, list.get throws
				// an exception, which the public callers turn into a null result.
				list_child = list.get(MSG_TYPE).getChildren();

				for (int i = 0; i < list_child.size(); i++) {
					Element e = list_child.get(i);
					ht_querys.put(e.getAttributeValue("converted_code"),
							e.getAttributeValue("lgu_code"));
				}
			} else if (type == TYPE.SCHEMA_CONVERT_TELCO) {
				list_child = list.get(TELCO_TYPE).getChildren();

				for (int i = 0; i < list_child.size(); i++) {
					Element e = list_child.get(i);
					ht_querys.put(e.getAttributeValue("lgu_code"),
							e.getAttributeValue("converted_code"));
				}
			}
		}
		return ht_querys;
	}

	/**
	 * Builds a table of class names from each service's child elements. The key is the upper-cased
	 * service name followed directly by the upper-cased child name, for example sms and sender
	 * give SMSSENDER, and the value is the className attribute.
	 */
	public static Hashtable<String, String> getExtendClass(Document doc) {
		Hashtable<String, String> ht_classes = new Hashtable<String, String>();
		
		try {
			Element root = doc.getRootElement();
			List<Element> list = root.getChildren("service");
			if (list == null) {
				return null;
			}
			for (int i = 0; i < list.size(); i++) {
				String service = (list.get(i))
				.getAttributeValue("name");
				
				List<Element> list_child = list.get(i).getChildren();
				
				for(int j = 0; j<list_child.size(); j++) {
					Element e = list_child.get(j);
					// A child without a name attribute throws a NullPointerException here. A child
					// without className makes Hashtable.put throw. Either case lands in the catch
					// below and gives null.
					String key = service.toUpperCase() + e.getAttributeValue("name").toUpperCase();
					String value = e.getAttributeValue("className");
					ht_classes.put(key, value);
				}
				
			}
			return ht_classes;
		} catch ( Exception e) { 
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 파일에서 Hashtable로 리턴함(TYPE에 따라)<br>
	 * 
	 * @param String
	 *            file file명
	 * @param TYPE
	 *            type file 타입에 따른 ENUM값
	 * @return Hashtable
	 */
	public static Hashtable<String, String> getHashTableFromFile(String file,
			TYPE type) {
		// This initial empty table is always replaced inside the try block, so the method never
		// returns it unchanged.
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new FileInputStream(file));

			// ROUTE, CONFIG and SESSION have no case here, so they reach the default branch and
			// the method returns null for them.
			switch (type) {
			case SQL_MAP:
				ht_querys = getSqlMap(doc);
				break;
			case RESULT_DESCRIPT:
				ht_querys = getResultDescript(doc);
				break;
			case RECONNECTION_TIME:
				ht_querys = getReconnectionTime(doc);
				break;
			case SCHEMA_CONVERT_MSG:
			case SCHEMA_CONVERT_TELCO:
				ht_querys = getSchemaCovert(doc, type);
				break;
			case EXTEND_CLASS:
				ht_querys = getExtendClass(doc);
				break;
			default:
				ht_querys = null;
				break;
			}

			return ht_querys;

		} catch (Exception e) {
			// Exceptions from parsing and from the private builders end here. The caller gets null
			// and never a partly filled table.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Does the same work as getHashTableFromFile but takes a stream the caller already opened. The
	 * method does not close that stream, so the caller keeps ownership of it.
	 */
	public static Hashtable<String, String> getHashTableFromInputStream(
			InputStream is, TYPE type) {
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();

		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Both external-entity features are turned off here as well, so a stream is parsed
			// with the same parser settings as a file.
			Document doc = builder.build(is);

			switch (type) {
			case SQL_MAP:
				ht_querys = getSqlMap(doc);
				break;
			case RESULT_DESCRIPT:
				ht_querys = getResultDescript(doc);
				break;
			case RECONNECTION_TIME:
				ht_querys = getReconnectionTime(doc);
				break;
			case SCHEMA_CONVERT_MSG:
			case SCHEMA_CONVERT_TELCO:
				ht_querys = getSchemaCovert(doc, type);
				break;
			case EXTEND_CLASS:
				ht_querys = getExtendClass(doc);
				break;
			default:
				ht_querys = null;
				break;
			}

			return ht_querys;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs getConfig once on a fixed local path and discards its return code, so -1 and -2 are not
	 * reported here. Only exceptions that escape getConfig are printed.
	 */
	public static void main(String[] args) {
		try {
			getConfig("C:/Users/example/workspace/agent/conf/config.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Selects which builder the getHashTableFrom methods use. SCHEMA_CONVERT_MSG and
	 * SCHEMA_CONVERT_TELCO share one builder but pick different type elements and opposite key
	 * directions.
	 */
	public enum TYPE {
		SQL_MAP, RESULT_DESCRIPT, RECONNECTION_TIME, SCHEMA_CONVERT_MSG, SCHEMA_CONVERT_TELCO, ROUTE, EXTEND_CLASS, CONFIG, SESSION
	}
}
