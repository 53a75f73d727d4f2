/*
 * Reads SQL definitions from an XML file whose root holds sql elements keyed by their id
 * attribute. getSqlMapFromFile() maps each id to the trimmed text of its statement child and keeps
 * either procedure entries or plain entries. getVariable() maps each id to a list of FieldInfo
 * built from the children of that element's variables element.
 */
package bririvio.sql;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class SqlFileReader {
	public static Hashtable<String, String> getSqlMapFromFile(String xml_file) {
		return getSqlMapFromFile(xml_file, false);
	}

	public static Hashtable<String, String> getSqlMapFromFile(String xml_file, boolean is_procedure) {
		Hashtable<String, String> ht_querys = new Hashtable<String, String>();
		try {
			SAXBuilder builder = new SAXBuilder();
			// external entities are not resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(new FileInputStream(xml_file));
			org.jdom.Element root = doc.getRootElement();
			
			List list = root.getChildren("sql");
			for (int i=0; i < list.size(); i++) {
				org.jdom.Element e = (org.jdom.Element)list.get(i);
				String attribute_value = e.getAttributeValue("procedure");
				// In plain mode, an element is kept when it has no procedure attribute or one
				// other than "y". In procedure mode, only procedure="y" is kept. With the
				// attribute absent and is_procedure true, "y".equals(null) is false, which differs
				// from true, so the entry is dropped.
				if (attribute_value == null && (is_procedure == false)) {
					// A missing id or statement makes Hashtable.put throw NullPointerException.
					// The catch below turns that into a printed stack trace and a null result.
					ht_querys.put(e.getAttributeValue("id"), e.getChildTextTrim("statement"));
				} else {
					if (("y".equals(attribute_value) == is_procedure)) 
						ht_querys.put(e.getAttributeValue("id"), e.getChildTextTrim("statement"));
				}
			}
			return ht_querys;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static Hashtable<String, ArrayList<FieldInfo>> getVariable(String file) {
		 Hashtable<String, ArrayList<FieldInfo>> ht_querys = new Hashtable<String, ArrayList<FieldInfo>>();
		try {
			SAXBuilder builder = new SAXBuilder();
			// external entities are not resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(file);
			org.jdom.Element root = doc.getRootElement();
			
			List list = root.getChildren("sql");
			for (int i=0; i < list.size(); i++) {
				org.jdom.Element e = (org.jdom.Element)list.get(i);
				org.jdom.Element variables = e.getChild("variables");
				// Elements without variables are left out of the map. Every child of variables is
				// read whatever its tag, and absent attributes leave null values in the FieldInfo.
				if(variables != null) {
					List listVariable = variables.getChildren();
				
					ArrayList<FieldInfo> arrFieldInfo = new ArrayList<FieldInfo>();
					for (int j = 0; j < listVariable.size(); j++) {
						Element eValue = (Element) listVariable.get(j);
						FieldInfo fi = new FieldInfo();
						fi.setDataType(eValue.getAttributeValue("type"));
						fi.setName(eValue.getAttributeValue("name"));
						fi.setDefaultValue(eValue.getAttributeValue("defaultValue"));
						fi.setIO(eValue.getAttributeValue("io"));
						arrFieldInfo.add(fi);
					}
					ht_querys.put(e.getAttributeValue("id"), arrFieldInfo);
				}
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// Unlike getSqlMapFromFile, a parse or read failure still returns the map built so far,
		// which may be empty. A NullPointerException from a missing id is not caught and
		// propagates.
		return ht_querys;
	}

	public static void main(String[] args) {
		try {
			SqlFileReader.getSqlMapFromFile("C:/workspace/agent/conf/sms/sql-sms-oracle.xml");
			SqlFileReader.getVariable("C:/workspace/agent/conf/sms/sql-sms-oracle.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
