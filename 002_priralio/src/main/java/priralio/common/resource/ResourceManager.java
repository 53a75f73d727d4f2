/*
 * Keeps one process-wide registry of shared objects, keyed by strings built from a type name plus
 * module, queue or map names. Each getter looks up its key and returns the cached object, or else
 * creates it, stores it and returns it. Every public accessor is static synchronized, so the
 * lookup, create and store steps for one key cannot interleave between threads. Objects that need
 * configuration are built by reflection and loaded from files under ConfigInfo.HOME_DIR,
 * optionally under a ConfigInfo.SCHEMA_TYPE subdirectory. A failed build returns null and is not
 * cached, so a later call tries again.
 */
package priralio.common.resource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.StatexManager;

import bririvio.queue.FileQue;
import bririvio.queue.Que;
import bririvio.queue.Record;
import bririvio.queue.RecordSchemaMaker;
import bririvio.route.Distributor;
import bririvio.util.Util;

public class ResourceManager {
    
/**
 * 통신사 키워드
 */
	public final static String TELECOM_LGU = "LGU";
	public final static String TELECOM_SKN = "SKN";
	public final static String TELECOM_ARREO = "ARREO";
	public final static String TELECOM_KTX = "Xroshot";

	
/**
 * 사용자 큐 사용용도(send/mo)
 */
	public final static String QUE_USE_SEND = "send";
	public final static String QUE_USE_MO = "mo";

	
    /**
     * Holds every cached object. Within this class, each read and write happens inside a
     * synchronized static method, which matters because HashMap itself is not thread-safe.
     */
    static HashMap<String, Object> resources = new HashMap<String, Object>();
    
    /**
     * Inserts only when the key is absent. A duplicate key keeps the first object, prints a stack
     * trace and returns normally, so the caller cannot tell that its object was not stored.
     */
    public synchronized static void put(String key, Object obj) {
    	try {
    		if (resources.containsKey(key))
    				throw new Exception("key=[" + key + "] already exists");
    		resources.put(key, obj);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
       
    /**
     * Returns null, after printing a stack trace, both for an unknown key and for a key stored
     * with a null value.
     */
    public synchronized static Object get(String key) {
    	try {
    		Object obj = resources.get(key);
    		if(obj == null) throw new Exception("key=[" + key + "] not found.");
    		return obj;
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
		return null;
    }

/**
 * 상태 관리 매니저 
 * @param module_name
 * @return
 */
    public synchronized static StatexManager getStatexManager(String module_name) {
    	  	
    	// For example, module "sms" gives key "StatexManager_sms", so each module gets exactly one
    	// instance for the life of the process.
    	String key = StatexManager.class.getSimpleName() + "_" + module_name;
    	StatexManager statex_manager = (StatexManager)resources.get(key);
    	if (statex_manager != null) return statex_manager;

    	statex_manager = new StatexManager();
    	resources.put(key, statex_manager);
    	return statex_manager;
    }
    
/**
 * 메시지 분배기
 * @param module_name
 * @return
 */
    public synchronized static Distributor getDistributor(String module_name) {
    	  	
    	String key = Distributor.class.getSimpleName() + "_" + module_name;
    	Distributor distributor = (Distributor)resources.get(key);
    	if (distributor != null) return distributor;

    	distributor = new Distributor();
    	resources.put(key, distributor);
    	return distributor;
    }

/**
 * mo 전송용 큐
 * @param que_name
 * @param module_name
 * @return
 */
    public synchronized static Que<Socket> getMOQue(String que_name, String module_name) {
    	  	
    	// For example, que_name "mo" with module "sms" gives "Que_mo_sms". The capacity is fixed
    	// when the queue is first created, and later calls return that same queue.
    	String key = Que.class.getSimpleName() + "_" + que_name + "_" + module_name;
    	Que<Socket> q = (Que<Socket>)resources.get(key);
    	if (q != null) return q;

    	// This is the capacity for any module other than sms and mms, whose sizes come from
    	// ConfigInfo.
    	int que_size = 1000;
    	
    	if (module_name.equals("sms")) 
    		que_size = ConfigInfo.SMS_MOQUE_SIZE;
    	else if (module_name.equals("mms"))
    		que_size = ConfigInfo.MMS_MOQUE_SIZE;
    	
    	q = new Que<Socket>(que_size);
    	resources.put(key, q);
    	return q;
    }

/**
 * URL 이미지 맵
 * @param hash_name
 * @param module_name
 * @return
 */
    public synchronized static HashMap<URL, String> getUrlImgHashMap(String hash_name, String module_name) {
    	  	
    	// getTemplateKey and getSpamList use this same "HashMap_" + hash_name + "_" + module_name
    	// format. The same hash_name and module therefore resolve to one shared map, whichever of
    	// these getters is called.
    	String key = HashMap.class.getSimpleName() + "_" + hash_name + "_" + module_name;
    	HashMap<URL, String> ht_url = (HashMap<URL, String>)resources.get(key);
    	if (ht_url != null) return ht_url;

    	ht_url = new HashMap<URL, String>();
    	resources.put(key, ht_url);
    	return ht_url;
    }

/**
 * 템플릿 키
 * @param hash_name
 * @param module_name
 * @return
 */
    public synchronized static HashMap<String, String> getTemplateKey(String hash_name, String module_name) {
    	  	
    	String key = HashMap.class.getSimpleName() + "_" + hash_name + "_" + module_name;
    	HashMap<String, String> ht_tkey = (HashMap<String, String>)resources.get(key);
    	if (ht_tkey != null) return ht_tkey;

    	ht_tkey = new HashMap<String, String>();
    	resources.put(key, ht_tkey);
    	return ht_tkey;
	}
    
/**
 * 스팸 리스트
 * @param hash_name
 * @param module_name
 * @return
 */
    public synchronized static HashMap<String, String> getSpamList(String hash_name, String module_name) {
    	  	
    	String key = HashMap.class.getSimpleName() + "_" + hash_name + "_" + module_name;
    	HashMap<String, String> ht_tkey = (HashMap<String, String>)resources.get(key);
    	if (ht_tkey != null) return ht_tkey;

    	ht_tkey = new HashMap<String, String>();
    	resources.put(key, ht_tkey);
    	return ht_tkey;
    }

/**
 * mt 전송용 큐
 * @param que_name
 * @param module_name
 * @return
 */
    public synchronized static Que<HashMap<String,String>> getMTQue(String que_name, String module_name, String class_id) {
    	  	
    	// Adding class_id to the key gives each caller id its own queue. For example,
    	// "Que_send_sms_A" and "Que_send_sms_B" are separate queues.
    	String key = Que.class.getSimpleName() + "_" + que_name + "_" + module_name+"_"+class_id;
    	Que<HashMap<String,String>> q = (Que<HashMap<String,String>>)resources.get(key);
    	if (q != null) return q;

    	// The capacity is 1000 unless the module is sms, mms or pi.
    	int que_size = 1000;
    	
    	if (module_name.equals("sms")) 
    		que_size = ConfigInfo.SMS_SENDQUE_SIZE;
    	else if (module_name.equals("mms"))
    		que_size = ConfigInfo.MMS_SENDQUE_SIZE;
    	else if (module_name.equals("pi"))
    		que_size = ConfigInfo.PI_SENDQUE_SIZE;
    	
    	q = new Que<HashMap<String,String>>(que_size);
    	resources.put(key, q);
    	return q;
    }

    /**
     * 큐 인덱스 맵
     * @param module_name
     * @return
     */
        public synchronized static HashMap<String, String> getQueMap(String module_name) {
        	  	
        	// Each entry in this map stores the same string as both key and value, as addQueMap
        	// shows.
        	String key = "QueMap_"+module_name;
        	HashMap<String,String> m = (HashMap<String,String>)resources.get(key);
        	if (m != null) return m;

        	m = new HashMap<String,String>();
        	resources.put(key, m);
        	return m;
        }
    
    /**
     * Returns -1 when getQueMap has not yet been called for this module, because this method never
     * creates the map. Otherwise it stores num under itself and returns 0.
     */
    public synchronized static int addQueMap(String module_name, String num) {

    	String key = "QueMap_"+module_name;
    	HashMap<String,String> m = (HashMap<String,String>)resources.get(key);
    	if (m == null) return -1;
    	
    	m.put(num,num);
    	return 0;
    }

    /**
     * Returns -1 under the same rule as addQueMap. Each Integer is turned into its decimal string,
     * so 7 removes key "7". Values that are not present are ignored, and the method still returns
     * 0.
     */
    public synchronized static int removeQueMap(String module_name, ArrayList<Integer> list) {

    	String key = "QueMap_"+module_name;
    	HashMap<String,String> m = (HashMap<String,String>)resources.get(key);
    	if (m == null) return -1;
    	
    	for (int i=0; i<list.size(); i++) {
    		// 맵의 키는 문자열이다
    		m.remove(String.valueOf(list.get(i)));
		}
    	return 0;
    }
    
/**
 * 파일큐 DB
 * @param que_name
 * @param module_name
 * @return
 */
    public synchronized static FileQue getFileQueDB(String que_name, String module_name) {
    	  	
    	// Unlike the other keys, this one has no type-name prefix, so it is just que_name + "_" +
    	// module_name.
    	String key = que_name + "_" + module_name;
    	FileQue fq = (FileQue)resources.get(key);
    	if (fq != null) return fq;

    	// The record layout comes from HOME_DIR/conf/<module>/ad-dbque.schema. Its recordSize
    	// becomes the fixed record size of the file queue.
    	Record record = new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR + "/conf/"+module_name + "/ad-dbque.schema"));

    	// The queue lives in HOME_DIR/queue, and the registry key is passed to it as its name.
    	fq = new FileQue(ConfigInfo.HOME_DIR+"/"+"queue", key, record.recordSize());
    	// The queue is cached only when launch2FileSystem succeeds. On failure null is returned,
    	// so the next call builds and launches a new FileQue.
    	if (fq.launch2FileSystem()) 
    		resources.put(key,fq);
    	else fq = null;
    	
    	return fq;
    }

    
    /**
     * class_name is resolved relative to this package, so "retry.RetryMgr" becomes
     * priralio.common.resource.retry.RetryMgr. A null args means the no-argument constructor. On
     * any lookup failure the error is logged and null is returned.
     */
    private static Constructor getConstructor(String class_name, Class args) {
    	
    	String prefix = ResourceManager.class.getPackage().getName() + ".";    	
    	Constructor constructor = null;
    	
		try {			
			Class class_definition = Class.forName(prefix + class_name);
			if (args == null) {
				constructor = class_definition.getConstructor();
			} else {
				// Only a constructor that takes exactly one parameter of the given type can be
				// found here.
				Class[] class_args = {args};
				constructor = class_definition.getConstructor(class_args);				
			}			
		} catch (Exception e) {
			// Any reflection error, such as an unknown class or a missing constructor, ends up
			// here.
			Log.getLogx("sys").error("[CR-4001]can't getConstructor for err=[{}]", e);
			return null;
		}
		
    	return constructor;
    	
    }
    
/**
 * 재전송 매니저
 * @param module_name
 * @return
 */
    public synchronized static RetryMgr getRetryMgr(String module_name) {
    	
    	String class_name = RetryMgr.class.getSimpleName();
    	String key = class_name + "_" + module_name;
    	RetryMgr retry_manager = (RetryMgr)resources.get(key);
    	if (retry_manager != null) return retry_manager;

    	try {
    		// If getConstructor returns null, calling newInstance on it throws a
    		// NullPointerException. The catch below handles it, so the caller still just gets
    		// null.
    		retry_manager = (RetryMgr)getConstructor("retry." + class_name, null).newInstance();
    		resources.put(key, retry_manager);
    	} catch (Exception e) {
    		Log.getLogx("sys").error("[CR-4001]can't bind RetryMgr for err=[{}]", e);
    		return null;
    	}
    	
    	return retry_manager;
    }
       
/**
 * 코드맵퍼
 * @param module_name
 * @return
 */
    public synchronized static CodeMapper getCodeMapper(String module_name) {
    	
    	String class_name = CodeMapper.class.getSimpleName();
    	String key = class_name + "_" + module_name;
    	
    	CodeMapper code_mapper = (CodeMapper)resources.get(key);
    	if (code_mapper != null) return code_mapper;

    	try {
    		String conf_path = "";
	        // With SCHEMA_TYPE "t" and module "sms" the path is HOME_DIR/conf/sms/t, and without
	        // it the path is HOME_DIR/conf/sms. The path is passed to CodeMapper's String
	        // constructor.
	        if(ConfigInfo.SCHEMA_TYPE !=null)
	        	conf_path = ConfigInfo.HOME_DIR + "/" + "conf/"+module_name + "/"+ ConfigInfo.SCHEMA_TYPE;
	    	else
	    		conf_path = ConfigInfo.HOME_DIR + "/" + "conf/"+module_name ;
    		Object[] args = {conf_path};    		
    		code_mapper = (CodeMapper)getConstructor(class_name, String.class).newInstance(args);
    		resources.put(key, code_mapper);
    	} catch (Exception e) {
    		Log.getLogx("sys").error("[CR-4001]can't bind CodeMapper for err=[{}]", e);
    		return null;
    	}
    	
    	return code_mapper;
    }
       
/**
 * 중복 체크기
 * @param module_name
 * @return
 */
    public synchronized static DupChecker getDupChecker(String module_name) {
    	
    	String class_name = DupChecker.class.getSimpleName();
    	String key = class_name + "_" + module_name;
    	DupChecker dup_checker = (DupChecker)resources.get(key);
    	if (dup_checker != null) return dup_checker;

    	try {
    		// -1 means no dup-check setting exists for this module. Only sms, mms, pi, urlplus and
    		// mmsplus have one, so any other module returns null below.
    		int seconds = -1;
    		
    		if (module_name.equals("sms")) {
    			seconds = ConfigInfo.SMS_DUP_CHECK_SECOND;    			
    		} else if (module_name.equals("mms")) {
    			seconds = ConfigInfo.MMS_DUP_CHECK_SECOND;    			
    		} else if (module_name.equals("pi")) {
    			seconds = ConfigInfo.PI_DUP_CHECK_SECOND;
    		} else if (module_name.equals("urlplus")) {
    			seconds = ConfigInfo.URLPLUS_DUP_CHECK_SECOND;    			
    		} else if (module_name.equals("mmsplus")) {
    			seconds = ConfigInfo.MMSPLUS_DUP_CHECK_SECOND;    			
    		}
    		
    		// This also rejects a negative value configured for one of the known modules, not just
    		// the -1 default.
    		if (seconds < 0) {
    			Log.getLogx("sys").error("[CR-3002]dup.check.seconds in config is invalid.");
    			return null;
    		}
    		
    		// The int is boxed into an Integer here, and the reflective call unboxes it to match
    		// the int.class constructor looked up below.
    		Object[] args = {seconds};
    		dup_checker = (DupChecker)getConstructor(class_name, int.class).newInstance(args);
    		resources.put(key, dup_checker);
    		
    	} catch (Exception e) {
    		Log.getLogx("sys").error("[CR-4001]can't bind DupChecker for err=[{}]", e);
    		return null;
    	}
    	
    	return dup_checker;
    }
    

/**
 * 접속 재연결시간 관리자
 * @param module_name
 * @return
 */
    public static synchronized ReconnectionManager getReconnectionManager(String module_name) {
    	
    	String class_name = ReconnectionManager.class.getSimpleName();
    	String key = class_name + "_" + module_name;
    	ReconnectionManager reconnection_manager = (ReconnectionManager)resources.get(key);
    	if (reconnection_manager != null) return reconnection_manager;

    	try {
    		
    		String schema_type = "";
    		String xml_file = null;
    		// When SCHEMA_TYPE is null the segment stays empty, giving
    		// HOME_DIR/conf/sms/reconnect-time-sms.xml. With SCHEMA_TYPE "t" the path becomes
    		// HOME_DIR/conf/sms/t/reconnect-time-sms.xml.
    		if(ConfigInfo.SCHEMA_TYPE !=null)
    			schema_type = File.separator+ConfigInfo.SCHEMA_TYPE;
        	xml_file = ConfigInfo.HOME_DIR+File.separator
    		+ "conf"+File.separator+module_name+schema_type+File.separator
    		+ "reconnect-time-" + module_name + ".xml";

    		reconnection_manager = (ReconnectionManager)getConstructor(class_name, null).newInstance();
    		// A negative load result leaves the manager uncached. The reason is taken from
    		// getErrMsg and logged, and null is returned.
    		int n_res = reconnection_manager.load(xml_file, module_name);
    		if (n_res >= 0) {
                Log.getLogx("sys").info("load sms reconnection manager file");
                resources.put(key, reconnection_manager);
                return reconnection_manager;
            } else {
                Log.getLogx("sys").warn("can't load reconnection manager file. err=[{}]", reconnection_manager.getErrMsg());
                return null;                
            }            
    		
    	} catch (Exception e) {
    		Log.getLogx("sys").error("[CR-4001]can't bind ReconnectionManager for err=[{}]", e);
    		return null;
    	}
    	    	
    }


    
/**
 * 응답코드 관리자
 * @param module_name
 * @return
 */
    public static synchronized ResultDescriptor getResultDescriptor(String module_name) {
    	
    	String class_name = ResultDescriptor.class.getSimpleName();
    	String key = class_name + "_" + module_name;
    	ResultDescriptor result_descriptor = (ResultDescriptor)resources.get(key);
    	if (result_descriptor != null) return result_descriptor;

    	try {
    		String schema_type = "";
    		String xml_file = null;
    		if(ConfigInfo.SCHEMA_TYPE !=null)
    			schema_type = File.separator+ConfigInfo.SCHEMA_TYPE;
    		// The path is built the same way as for the reconnection file, but the file name is
    		// result.xml.
    		xml_file = ConfigInfo.HOME_DIR+File.separator
			+ "conf"+File.separator+module_name+schema_type+File.separator
    		+ "result.xml";
    		
    		result_descriptor = (ResultDescriptor)getConstructor(class_name, null).newInstance();
    		// The descriptor is cached only when load returns a non-negative value, so a failed
    		// load is retried on the next call.
    		int n_res = result_descriptor.load(xml_file);
    		if (n_res >= 0) {
                Log.getLogx("sys").info("load sms result description file");
                resources.put(key, result_descriptor);
                return result_descriptor;
            } else {
                Log.getLogx("sys").warn("can't load result description. err=[{}]", result_descriptor.getErrMsg());
                return null; 
            }
    	} catch (Exception e) {
    		Log.getLogx("sys").error("[CR-4001]can't bind ResultDescriptor for err=[{}]", e);
    		return null;
    	}
    	  	
    }

    
/**
 * 메시지 변환 관리
 * @param module_name
 * @return
 */
    public static synchronized SchemaConverter getSchemaConverter(String module_name) {
    	
    	String class_name = SchemaConverter.class.getSimpleName();
    	String key = class_name + "_" + module_name;
    	SchemaConverter schema_converter = (SchemaConverter)resources.get(key);
    	if (schema_converter != null) return schema_converter;

    	try {
    		String schema_type = "";
    		String xml_file = null;
    		if(ConfigInfo.SCHEMA_TYPE !=null)
    			schema_type = File.separator+ConfigInfo.SCHEMA_TYPE;
    		// The file name is convert.xml, placed under the same optional SCHEMA_TYPE directory.
    		xml_file = ConfigInfo.HOME_DIR+File.separator
    		+ "conf"+File.separator+module_name+schema_type+File.separator
    		+ "convert.xml";
    		
    		schema_converter = (SchemaConverter)getConstructor(class_name, null).newInstance();
    		// SchemaConverter.load returns -1 if the file cannot be read or parsing throws, and 0
    		// after both lookup tables are filled. Only the 0 case is cached.
    		int n_res = schema_converter.load(xml_file, module_name);
            if (n_res >= 0) {
                Log.getLogx("sys").info("load sms schema convert file " + xml_file);
                resources.put(key, schema_converter);
                return schema_converter;
            } else {
                Log.getLogx("sys").warn("can't load sms schema convert file. err=[{}]", schema_converter.getErrMsg());
                return null; 
            }
    	} catch (Exception e) {
    		Log.getLogx("sys").error("[CR-4001]can't bind SchemaConverter for err=[{}]", e);
    		return null;
    	}
    	
    }
    
    
/**
 * 테스트
 * @param args
 */
	public static void main(String args[]) {
		
        // The argument list is parsed once for each option. process_id is required, plus either
        // config or home.
        String config_file = Util.parseArguments(args).get("config");
        String home_dir = Util.parseArguments(args).get("home");
        String process_id = Util.parseArguments(args).get("process_id");
            
        if ((config_file == null && home_dir == null) || process_id == null) {
            Util.llog("Usage : java "+ResourceManager.class.getName()+" -config:config_file or -home:home_dir -process_id:pname");
		    return;
		}
		
		// When both home and config are given, home wins and the config file argument is ignored.
		if (home_dir != null) {
    	 	ConfigInfo.setHomeDir(home_dir);
		} else {
    	 	ConfigInfo.setFile(config_file);
		}
		
		// If reloading the configuration fails, the program logs a message and exits with status
		// 0.
		if (!ConfigInfo.reload()) {
			Util.llog("classpath must have client's configuration directory");
			System.exit(0);
		}

		// Each getter here runs through the cache. The repeated "mms" lookups below return the
		// instance created by the first call.
		Util.llog("getHashTable = ["+getCodeMapper("sms").convert("SKN","500")+"]");
		Util.llog("getHashTable = ["+getCodeMapper("sms").convert("LGU","9999")+"]");
		Util.llog("getHashTable = ["+getCodeMapper("mms").convert("LGU","9999")+"]");
		Util.llog("getHashTable = ["+getCodeMapper("mms").convert("LGU","9999")+"]");

		Util.llog("getHashTable = ["+getSchemaConverter("sms")+"]");
		Util.llog("getHashTable = ["+getSchemaConverter("sms").convertTelcoType("019")+"]");
		Util.llog("getHashTable = ["+getSchemaConverter("mms")+"]");
		Util.llog("getHashTable = ["+getSchemaConverter("mms").convertTelcoType("019")+"]");

		Util.llog("getHashTable = ["+getReconnectionManager("sms")+"]");
		Util.llog("getHashTable = ["+getReconnectionManager("sms").getConnectionTime()+"]");
		Util.llog("getHashTable = ["+getReconnectionManager("mms")+"]");
		Util.llog("getHashTable = ["+getReconnectionManager("mms").mHt+"]");
	}

}
