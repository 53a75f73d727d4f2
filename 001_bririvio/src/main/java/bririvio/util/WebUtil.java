/*
 * Rewrites HTTP GET query strings by round-tripping them through a map. parseQueryString splits
 * the string into key/value pairs, the keep, remove, replace and add helpers edit that map, and
 * makeQueryString joins it back with '&' and '='. No percent-encoding or decoding is done. Because
 * a HashMap holds the pairs, the rebuilt pair order need not match the input, and a repeated key
 * keeps only its last value.
 */
package bririvio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebUtil {


	//---------------------------------------------------------------------------
	//	パラメータストリングをHashMapに代入する　HTTP_GET用
	//---------------------------------------------------------------------------
	public static Map<String, String> parseQueryString(String query_string) {
	    String[] arrs;
	    String[] arrs1;
	    Map<String, String> map = new HashMap<String, String>();

	    // '&'区切りリストを分解する
		arrs = Util.explode(query_string, "&");
	    // Each '&'-separated token is split again on '=' to get its key and value.
	    for ( int i = 0; i < arrs.length; i++) {
	        arrs1 = Util.explode(arrs[i], "=");

	        // A token with no '=', such as "flag", is stored with an empty value.
	        if (arrs1.length == 1) {
	            // '=' がない場合は空文字とする
	            map.put(arrs1[0], "");

	        } else if (arrs1.length == 2) {
	            map.put(arrs1[0], arrs1[1]);

	        } else if (arrs1.length > 2) {
	            // 値に '=' が含まれる場合は最初の '=' で分ける
	            int pos = arrs[i].indexOf("=");
	            map.put(arrs[i].substring(0, pos), arrs[i].substring(pos + 1));

	        } else {
	            // 設定内容誤りによるエラーを出力し null を返す
	            Util.llog("[ERROR] token=["+arrs[i]+"] of query string=["+query_string+"] is invalid.");
	            // Any other token shape ends the whole parse with null and drops the pairs already
	            // read.
	            return null;
	        }
	    }
	    
	    return map;
	}

	
	//---------------------------------------------------------------------------
	//	HashMapからQueryStringを作成する
	//---------------------------------------------------------------------------
	public static String makeQueryString(Map<String, String> map) {
	    StringBuffer sb = new StringBuffer();
	    
	    // Iterates in HashMap order, not in the order the pairs were added.
	    Iterator<String> iter = map.keySet().iterator();

	    int i = 0;
	    while ( iter.hasNext() ) {
	        String key = iter.next();
	        // '&' is written only before the second and later pairs, so an empty map gives an
	        // empty string.
	        if ( i > 0) sb.append("&");
	        sb.append(key + "=" + map.get(key));
	        i++;
	    }

	    return sb.toString();
	}

	
		
	//---------------------------------------------------------------------------
	//	query_stringからkey_listで指定されたものだけを取り出す。
	//---------------------------------------------------------------------------
	public static String makeQueryStringWithGivenKey(String query_string, ArrayList<String> key_list) {

	    Map<String, String> map = WebUtil.parseQueryString(query_string);

	    Map<String, String> map_to_make = new HashMap<String, String>();

	    for ( int i = 0; i <  key_list.size(); i++ ) {

	        // 指定のキーが map に存在しない場合は出力しない

	        if (map.containsKey(key_list.get(i))) map_to_make.put(key_list.get(i), map.get(key_list.get(i)));

	    }

	    return makeQueryString(map_to_make);

	}

	
	
	// key_list を文字列で指定するようにしてみた
	public static String makeQueryStringWithGivenKey(String query_string, String key_list) {
	    
		WebUtil.parseQueryString(query_string);

	    ArrayList<String> array_list = new ArrayList<String>();
		String[] arrs;

		// Key names are split on commas without trimming, so " stackitem" with a leading space
		// would not match "stackitem".
		arrs = Util.explode(key_list, ",");
	    for ( int i = 0; i < arrs.length; i++) {
			array_list.add(arrs[i]);
		}

	    return makeQueryStringWithGivenKey(query_string, array_list);
	}

	
	
	//---------------------------------------------------------------------------
	//	query_stringからkey_listで指定されたものだけを削除する
	//---------------------------------------------------------------------------
	public static String makeQueryStringWithoutGivenKey(String query_string, ArrayList<String> key_list) {

	    Map<String, String> map = WebUtil.parseQueryString(query_string);

	    for ( int i = 0; i <  key_list.size(); i++ ) {

	        // Removing a key that the query does not contain changes nothing.
	        map.remove(key_list.get(i));

	    }

	    return makeQueryString(map);

	}
	
	
	
	// key_list を文字列で指定するようにしてみた
	public static String makeQueryStringWithoutGivenKey(String query_string, String key_list) {
	    
		WebUtil.parseQueryString(query_string);

	    ArrayList<String> array_list = new ArrayList<String>();
		String[] arrs;

		// The names are split the same way as in the keep overload: on commas, without trimming.
		arrs = Util.explode(key_list, ",");
	    for ( int i = 0; i < arrs.length; i++) {
			array_list.add(arrs[i]);
		}

	    return makeQueryStringWithoutGivenKey(query_string, array_list);
	}
	
	
	// 既にあるキーの値を置き換える
	public static String replaceQueryString(String query_string, String key, String value) {
	    Map<String, String> map = WebUtil.parseQueryString(query_string);
		// put overwrites an existing value or adds a new pair, so this behaves the same as
		// addQueryString.
		map.put(key, value);
		return makeQueryString(map);
	}
	
	// 新規のキーを追加。もしキーが既に存在している場合は置き換え
	public static String addQueryString(String query_string, String key, String value) {
	    Map<String, String> map = WebUtil.parseQueryString(query_string);
		map.put(key, value);
		return makeQueryString(map);
	}	
	
	
	
	
	
	public static void main(String[] args) {

		// Demo input: the first call keeps only contentId and stackitem, and the second prints
		// every other pair without them.
		String qs1 = "item=item_10&contentDetailId=1341&stackId=142&contentId=1341&pageNo=1&stack_page_no=0&stackitem=12";
		Util.llog(WebUtil.makeQueryStringWithGivenKey(qs1, "contentId,stackitem"));
		Util.llog(WebUtil.makeQueryStringWithoutGivenKey(qs1, "contentId,stackitem"));

		
	}

}
