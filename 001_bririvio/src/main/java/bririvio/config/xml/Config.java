/*
 * Keeps a static table of Conf objects by key, and addConfig(file) registers under the key "main".
 * get, getMap and getArray always read that "main" entry and throw NullPointerException if no main
 * config was added.
 */
package bririvio.config.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
* 
* (설정 파일 목록)
* <pre>
* 키별로 여러개의 Conf 를 관리한다. 
* 키 없이 추가한 설정은 "main" 키로 등록되고 get/getMap/getArray 가 이를 사용한다.
* </pre>
*/


public class Config {
	static String mainConfigName = "main";
	static Hashtable<String, Conf> htConfig = new Hashtable<String, Conf>();

	public static int addConfig(String key, String file) {
		return reload(key, file);
	}

	public static int addConfig( String file) {
		return reload(mainConfigName, file);
	}
	
	
	/**
	 * An existing key reloads in place and returns that Conf's 0 or -1. A new key is stored only
	 * when its first load succeeds, returning 1.
	 */
	static synchronized int reload(String key, String file) {
		Conf config = htConfig.get(key);
		if (config != null) {
			return config.reload(file);
		} else {
			config = new Conf();
			int n_res = config.reload(file);
			if(n_res < 0) 
				return -1;
			htConfig.put(key, config);
			return 1;
		}
	}

	/**
	 * Returns 0 even when the key is unknown or the reload fails.
	 */
	public static int reload(String key) {
		Conf config = htConfig.get(key);
		if (config != null) {
			config.reload();
		}
		return 0;
	}

	public static Conf getConfig(String key) {
		return htConfig.get(key);
	}

	public static String get(String url, String key) {
		return htConfig.get(mainConfigName).get(url, key);
	}

	public static HashMap<String, String> getMap(String url) {
		return htConfig.get(mainConfigName).getMap(url);
	}

	public static ArrayList<HashMap<String, String>> getArray(String url,String key) {
		return htConfig.get(mainConfigName).getArray(url, key);
	}
}
