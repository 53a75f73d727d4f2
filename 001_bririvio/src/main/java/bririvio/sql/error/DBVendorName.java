/*
 * Maps a JDBC driver class name to a vendor alias, using search words read from an XML file of
 * driver elements. A static initializer loads the classpath default, and either reload replaces
 * the table. getVendorName returns the alias of a search word found in the lowercased driver name,
 * or null when none matches.
 */
package bririvio.sql.error;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import bririvio.util.Util;

public class DBVendorName {

	static String defaultXml = "/bririvio/repository/jdbc-name-map.xml";

	/**
	 * Keys are search words lowercased at load time so they match the lowercased driver string.
	 */
	static Hashtable<String, String> mHtAlias = new Hashtable<String, String>();
	static{
		// Runs once when the class loads; a failure is only printed, leaving the table empty.
		reload(DBVendorName.class.getResourceAsStream(defaultXml));
	}
	
	public static int reload(InputStream is){
		try{
			SAXBuilder builder = new SAXBuilder();
			//외부 entity 로딩 차단
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			Document doc 	= builder.build(is); 
			Element root 	= doc.getRootElement();
			
			// Cleared only after the document parses, so a parse failure keeps the old table; an
			// error while filling, such as a missing search-word attribute, leaves it partly
			// filled.
			mHtAlias.clear();
			
			List<Element> list = root.getChildren("driver");
			for(int i = 0 ; i < list.size() ; i++){
				Element e = list.get(i);	
				mHtAlias.put(e.getAttributeValue("search-word").toLowerCase(), e.getAttributeValue("alias"));
			}
			
			return 0;
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}
	
	public static int reload(String file){
		try{
			InputStream is=new FileInputStream(new File(file));
		
			return reload(is);
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}
	
	public static String getVendorName(String driver){
		try{
			//체크를 위해 모두 소문자 화
			driver = driver.toLowerCase();
			// Keys are tried in Hashtable enumeration order, so when two search words both occur
			// in the driver name, the file order does not decide which alias is returned.
			Enumeration<String> keys = mHtAlias.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				if(driver.indexOf(key)>=0){
					return mHtAlias.get(key);
				}
			}
			
			// Thrown only to reach the catch below, which prints it and returns null; a null
			// driver also ends there, through toLowerCase.
			throw new Exception("unsupport jdbc driver=[" + driver + "]");
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	public static void main(String[] args){
		Util.llog(getVendorName("oracle.jdbc.driver.OracleDriver"));
		Util.llog(getVendorName("com.mysql.jdbc.Driver"));
		Util.llog(getVendorName("net.sourceforge.jtds.jdbc.Driver"));
		Util.llog(getVendorName("com.informix.jdbc.IfxDriver"));
		Util.llog(getVendorName("com.ibm.db2.jcc.DB2Driver"));
		Util.llog(getVendorName("com.tmax.tibero.jdbc.TbDriver"));
		Util.llog(getVendorName("com.bririvio.www"));
	}
}
