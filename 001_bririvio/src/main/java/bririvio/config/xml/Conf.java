/*
 * Loads an XML file into a JDOM tree and answers lookups addressed by slash-separated paths such
 * as "Server/test". reload parses the file with external entities turned off and keeps the root
 * element. findElement walks the path from that root, and get, getMap and getArray read the child
 * text and attributes of the node it finds. reload has to succeed before any lookup, because
 * findElement dereferences root.
 */
package bririvio.config.xml;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import bririvio.template.InnerMsg;
import bririvio.util.Util;

/**
* 
* (Confguration XML File 읽어오기)
* <pre>
* XML 설정 파일을 읽어 "Server/test" 같은 경로로 노드를 찾고
* 자식 노드의 값이나 속성 값을 돌려준다.
* </pre>
*/


public class Conf extends InnerMsg {

	SAXBuilder builder = null;
	Element root = null;
	String file = null;
	
	// 경로 구분자
	public static String URL_SEPARATOR = "/";

	public int reload() {
		return this.reload(file);
	}

	/**
	 * Returns 0 on success and -1 on any exception, storing the exception text through setErrMsg.
	 * file is updated before parsing, while root keeps the previously loaded tree when parsing
	 * fails.
	 */
	public int reload(String file) {
		try {
			this.file = file;
			builder = new SAXBuilder();
			// 외부 엔티티는 읽지 않는다
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc;
			try (FileInputStream in = new FileInputStream(file)) {
				doc = builder.build(in);
			}
			root = doc.getRootElement();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			this.setErrMsg(e.toString());
			return -1;
		}
	}

	/**
	 * For "Server/test" with a root named Server, the first segment matches the root, pos becomes
	 * 1 and only "test" is looked up under it. With another root name, both segments are searched
	 * from the root's children. Any missing segment gives null, and a path naming only the root
	 * returns the root.
	 */
	Element findElement(String url) {
		String[] arr_url = url.split(URL_SEPARATOR);
		Element dest_node = root;
		Element found_node = null;
		int pos = 0;
		
		//맨처음갈때는 루트를 체크하시오.////////////////////////////////
		if (root.getName().equals(arr_url[0]) )  {
			dest_node = root;   
			found_node = root;
			pos++;
		}

		for (; pos < arr_url.length; pos++) {
			found_node = dest_node.getChild(arr_url[pos]);
			if (found_node == null)
				return null;
			dest_node = found_node;
		}
		return found_node;
	}

	public String get(String url, String key) {
		Element found_node = findElement(url);
		if (found_node == null)
			return null;
		// Child text takes priority; an empty child falls through to the attribute of the same
		// name.
		String res = found_node.getChildText(key);
		if (res != null && res.length() > 0)
			return res;
		res = found_node.getAttributeValue(key);
		if (res != null && res.length() > 0)
			return res;
		// An empty string means the node exists but has no non-empty value for key, while null
		// means the path was not found.
		return "";
	}
	
	public HashMap<String, String> getMap(String url) {
		Element found_node = findElement(url);
		if (found_node == null)
			return null;
		return convertMap(found_node);
	}
	
	/**
	 * 같은 이름의 여러개의 자식 노드를 map의 list로 반환한다.
	 * getArray("Server/servers", "server") 이렇게 호출하면 
	 * list에는 map<k,v>가 리턴된다. 
	 */
	public ArrayList<HashMap<String, String>> getArray(String url, String key) {
		Element found_node = findElement(url);
		if (found_node == null)
			return null;
		
		//Table에다가 맵을 집어 넣기 ////////////////////////////////////////////////////////////////////////////////
		ArrayList<HashMap<String, String>> res_list = new ArrayList<HashMap<String, String>>();
		// Only direct children named key are taken, so no match yields an empty list rather than
		// null.
		List<Element> list = found_node.getChildren(key);
		for (int i = 0; i < list.size(); i++) {
			res_list.add(convertMap(list.get(i)));
		}
		return res_list;
	}
	
    // 자식 노드와 속성을 맵에 넣기 ////////////////////////////////////////////////////////////////////////////////
	HashMap<String, String> convertMap(Element e) {
		// Attributes are put after child elements, so an attribute overwrites a child of the same
		// name.
		HashMap<String, String> map = new HashMap<String, String>();
		List<Element> vars = e.getChildren();
		for (Element ee : vars) {
			map.put(ee.getName(), ee.getText());
		}
		List<Attribute> attrs = e.getAttributes();
		for (Attribute ee : attrs) {
			map.put(ee.getName(), ee.getValue());
		}
		return map;
	}

	public static void main(String[] args) {
		try {
			Conf conf = new Conf();
			
			Util.llog(conf.reload("C:/program/eclipse-kepler/ws/bririvio2.0/sample/config/config.xml"));
			
			Util.llog(conf.get("Server/test", "name"));
			
			ArrayList<HashMap<String, String>> list = conf.getArray("config/clients", "client");
			for (HashMap<String, String>  m :list){
				Util.llog(m);
			}
		
			Util.llog(conf.getMap("Server/test"));
		
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
}
