package bririvio.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class HashtableUtil {
	/**
	 * Shared placeholder value, needed because Hashtable rejects null values.
	 */
	final public static Object obj = new Object();
	
	/**
	 * 원본을 놔두고 원본의 Keys Hashtable 을 만들어낸다.
	 * @param vht
	 * @return
	 */
	public static <T> Hashtable<String, Object> makeKeysTable(Hashtable<String, T> vht) {
		if(vht == null) return null;
		Hashtable<String, Object> ht = new Hashtable<String, Object>();

		Enumeration<String> keys = vht.keys();
		while(keys.hasMoreElements()) {
			ht.put(keys.nextElement(), obj);
		}
		return ht;
	}
	/**
	 * 
	 * @param dest	삭제될 대상이 되는 Hashtable
	 * @param keys_to_delete	삭제될 Keys Hashtable
	 */
	public static <T> void remove(Hashtable<String, T> dest, Hashtable<String, Object> keys_to_delete) {
		if (dest == null) return;
		if (keys_to_delete == null) return;

		Enumeration<String> keys = keys_to_delete.keys();
		while(keys.hasMoreElements()) {
			dest.remove(keys.nextElement());
		}
	}
}
