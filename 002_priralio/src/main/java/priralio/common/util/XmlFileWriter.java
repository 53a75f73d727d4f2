/*
 * Builds a JDOM document under one root element and writes it to a file. A caller creates a writer
 * with the root name and builds child elements with createElement or createSessionElement. The
 * caller attaches them with addElement, then calls createXML. The root is held across calls, so
 * each createXML writes everything added so far. Every hashtable passes through Sort, so
 * attributes and child elements follow sorted key order rather than hash order.
 */
package priralio.common.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import priralio.common.conf.ConfigInfo;

import org.apache.commons.collections.EnumerationUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import bririvio.util.Util;

/**xml 정보 파일을 생성한다.*/
public class XmlFileWriter
{
	final static String ON 									= "on";
	final static String OFF 								= "off";
	Document 			mMainDocument 						= new Document();
	Element 			mRootElement 						= null;
		
	/*생성자*/
	public XmlFileWriter(String root)
	{
		mRootElement = new Element(root);
	}
	/**작업한 내용을 토대로 파일을 생성한다*/
	public int createXML(String file_path)
	{
	    // Returns 1 after writing and logging. Returns -1 when opening, writing or closing the
	    // file throws an IOException; a failure to close in finally overrides the return of 1.
	    FileOutputStream 	out = null;
		try{
			/**xml 파일 생성 로직*/
			mMainDocument.setRootElement(mRootElement);
			out = new FileOutputStream(file_path);
	        XMLOutputter serializer = new XMLOutputter();
	        Format f = serializer.getFormat();
	        // The file bytes are encoded as euc-kr, and the XML declaration names that encoding.
	        // TRIM strips leading and trailing whitespace from text, and lines end with CRLF.
	        f.setEncoding("euc-kr");
	        f.setIndent(" ");
	        f.setLineSeparator("\r\n");
	        f.setTextMode(Format.TextMode.TRIM);
	        serializer.setFormat(f);
	        serializer.output(mMainDocument, out);
	        out.flush();
	        // A second, pretty-printed copy is rendered to a string only for the log. Its UTF-8
	        // setting changes just the declaration in that string, not the file.
	        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
	       	Util.llog("\r\n"+outputter.outputString(mMainDocument));
		}
		catch(IOException ioe){
			System.err.println(ioe);
			return -1;
		}
		finally{
			try{
				if(out != null)
					out.close();
			}
			catch(java.io.IOException ioe){ioe.printStackTrace(); return -1;}
		}
		return 1;
	}
	
	/**
	 * Appends to the root; a null element is not added and the method returns false.
	 */
	public boolean addElement(Element element){
		if(element == null) return false;
		mRootElement.addContent(element);
		return true;
	}
	/**
	 * Builds <category name=...>. htProperty entries become attributes, and htNode entries become
	 * child elements with text, so USE=Y gives <USE>Y</USE>. Keys must be valid XML names, because
	 * JDOM throws on others.
	 */
	public Element createElement(String name, Hashtable<String, String> htNode, Hashtable<String, String> htProperty){
		Element category = new Element("category");
		category.setAttribute("name", name);
		
		if(htProperty != null && htProperty.size() > 0){
			List<String> keyList = Sort(htProperty.keys());
			for(int i = 0 ; i < keyList.size() ; i++){
				String key = keyList.get(i);
				String value = htProperty.get(key);
				category.setAttribute(key, value);
			}			
		}
		if(htNode != null && htNode.size() > 0){
			List<String> keyList = Sort(htNode.keys());
			for(int i = 0 ; i < keyList.size() ; i++){
				String key = keyList.get(i);
				String value = htNode.get(key);
				// An entry with an empty value produces no child element at all.
				if(value != null && !value.equals("")){
					Element new_element = new Element(key);
					new_element.setText(value);
					category.addContent(new_element);					
				}
			}			
		}
		else 
			return category;
		
		return category;
	}
	/**
	 * When the text is empty, no text node is set, so makeSessionElement's calls with "" give
	 * empty elements that carry only attributes.
	 */
	private Element createElement(String name, String text, Hashtable<String, String> ht_attribute){
		Element element = new Element(name);
		if(text != null && text.length() > 0)
			element.setText(text);
		if(ht_attribute != null && ht_attribute.size() > 0){
			List<String> keyList = Sort(ht_attribute.keys());
			for(int i = 0 ; i < keyList.size() ; i++){
				String key = keyList.get(i);
				String value = ht_attribute.get(key);
				element.setAttribute(key, value);
			}			
		}
		else 
			return element;
		
		return element;
	}
	
	public Element createSessionElement(String session_name, Hashtable<String, SessionBean> htSession){
		Element element = new Element("service");
		element.setAttribute("name", session_name);
		// Each SessionBean becomes one <type> child, in key order. A null or empty table leaves a
		// bare <service name=...>.
		if(htSession != null && htSession.size() > 0){
			List<String> keyList = Sort(htSession.keys());
			for(int i = 0 ; i < keyList.size() ; i++){
				String key = keyList.get(i);
				SessionBean session = htSession.get(key);
				Element session_element = makeSessionElement(session);
				element.addContent(session_element);
			}
		}
		else
			return element;			

		return element;
	}
	
	/**
	 * Hashtable rejects null keys and values with NullPointerException. A pair with either one
	 * null is therefore dropped, and the table is returned unchanged.
	 */
	private Hashtable<String, String> addAttribute(Hashtable<String, String> ht_attribute, String key, String value){
		if(key != null && value != null)
			ht_attribute.put(key, value);
		else
			return ht_attribute;
		
		return ht_attribute;
	}
	/**
	 * The id goes into attribute id and the value into desc. Sorting puts desc first, so ("PORT",
	 * "7000") renders as <code desc="7000" id="PORT"/>. A null desc leaves only id, as for
	 * EMERGENCY_TEL.
	 */
	private Hashtable<String, String> createSessionCodeAttribute(String id, String desc){
		Hashtable<String, String> ht_attribute = new Hashtable<String, String>();
		if(id != null) ht_attribute = addAttribute(ht_attribute, "id", id);
		if(desc != null) ht_attribute = addAttribute(ht_attribute, "desc", desc);
		
		return ht_attribute;
	}
	private Element makeSessionElement(SessionBean session){
		Element type = new Element("type");
		type.setAttribute("name", session.getClassId());		
		// The fields below each become one code child of this type, in this fixed order.
		type.setAttribute("num", session.getSessionNum()+"");
	
		/**ip */
		type.addContent(createElement("code", "", createSessionCodeAttribute("IP", session.getIp())));
		/**port */
		type.addContent(createElement("code", "", createSessionCodeAttribute("PORT", session.getPort())));
		/**id */
		type.addContent(createElement("code", "", createSessionCodeAttribute("ID", session.getId())));
		/**pwd */
		type.addContent(createElement("code", "", createSessionCodeAttribute("PWD", session.getEPwd())));
		/**key, send speed and share, which the reader takes back */
		type.addContent(createElement("code", "", createSessionCodeAttribute("KEY", session.getPKey())));
		type.addContent(createElement("code", "", createSessionCodeAttribute("SEND_CPS", session.getCps() + "")));
		type.addContent(createElement("code", "", createSessionCodeAttribute("SEND_RATIO", session.getSendRatio() + "")));
		/**emergency tel */
		if(session.getEmergencyTel().size() > 0){
			Element emergency_tel = createElement("code", "", createSessionCodeAttribute("EMERGENCY_TEL", null)); 
			// One table is reused for every user. Each put replaces the previous tel, and
			// setAttribute takes the current string, so each <user> keeps its own number.
			Hashtable<String, String> ht_attribute = new Hashtable<String, String>();
			ArrayList<String> tel_list = session.getEmergencyTel();
			for(int i = 0 ; i < tel_list.size() ; i++)
				emergency_tel.addContent(createElement("user", "", addAttribute(ht_attribute, "tel", tel_list.get(i))));
			type.addContent(emergency_tel);
			if(session.getEmergencyCallback() != null && session.getEmergencyCallback().length() > 0)
				type.addContent(createElement("code", "", createSessionCodeAttribute("EMERGENCY_CALLBACK", session.getEmergencyCallback())));
			if(session.getEmergencyMsg() != null && session.getEmergencyMsg().length() > 0)
				type.addContent(createElement("code", "", createSessionCodeAttribute("EMERGENCY_MSG", session.getEmergencyMsg())));
			return type;
		}
		else
			return type;
	}
	
	/*해시테이블 키 정렬*/
	private static List<String> Sort(Enumeration<String> keys){
		// Uses plain String.compareTo order, which is case-sensitive. In main the node keys come
		// out as AutoEncryption, LOG_PERIOD, LOG_TABLE, MO, MO_MAP, MO_TABLE, SEND_TABLE, USE.
		Comparator<String> comparator = new Comparator<String>(){
		    public int compare(String s1, String s2) {
		        return s1.compareTo(s2);
		    }
		};
		
		List<String> keyList = EnumerationUtils.toList(keys);
		Collections.sort(keyList, comparator);
		return keyList;
	}
    /**
     * Builds two files: a config root with sms and mms categories that share one node table, and a
     * session root built from sessions read through XmlFileReader.
     */
    public static void main(String args[])
    {
		String 	config_file = null;
		String 	home_dir = null;	
		String 	process_id = null;
        
        config_file 	= Util.parseArguments(args).get("config");
        home_dir	 	= Util.parseArguments(args).get("home");
        process_id	 	= Util.parseArguments(args).get("process_id");
        
        // process_id is required together with either config or home. When both config and home
        // are given, home is used.
        if((config_file == null && home_dir == null) || process_id == null){
			Util.llog("Usage : java "+ XmlFileWriter.class.getName()+" -config:"+"config_file or -home:home_dir -process_id:pname");					
			return;
		}
		else{
			if(home_dir != null)
				ConfigInfo.setHomeDir(home_dir);
			else
				ConfigInfo.setFile(config_file);
		}

		//생성자에 적용된 어플리케이션 명을 변경해주세요. ex) sms, mms 등등.
		Hashtable<String, String> ht_common_node	= new Hashtable<String, String>();
		ht_common_node.put("USE_WATCHDOG"		, "N");		
		ht_common_node.put("USE_AUTO_SHUTDOWN"	, "N");
		
		Hashtable<String, String> ht_node = new Hashtable<String, String>();
		ht_node.put("USE"			, "Y");
		ht_node.put("MO"			, "N");
		ht_node.put("AutoEncryption", "N");
		ht_node.put("LOG_PERIOD"	, "MONTH");
		ht_node.put("SEND_TABLE"	, "SC_TRAN");
		ht_node.put("LOG_TABLE"		, "SC_LOG");		
		ht_node.put("MO_TABLE"		, "MO_TRAN");
		ht_node.put("MO_MAP"		, "MO_MAP");

		// The SMS sessions are read from the same path that the session writer overwrites at the
		// end, so this read must come before that createXML call.
		Hashtable<String, SessionBean> ht_sms_session = XmlFileReader.getSession("C:/session.xml", "sms".toUpperCase());
		Hashtable<String, SessionBean> ht_mms_session = XmlFileReader.getSession("C:/Users/user01/workspace/agent-trunk/conf/session_org.xml", "mms".toUpperCase());
	
        // Each output file needs its own writer, because the root element is fixed at construction
        // and everything added to it goes into that one file.
        XmlFileWriter config_xfw = new XmlFileWriter("priralio");
        Element sms = config_xfw.createElement("sms", ht_node, null);
        Element mms = config_xfw.createElement("mms", ht_node, null);
        config_xfw.addElement(sms);
        config_xfw.addElement(mms);
        config_xfw.createXML("C:/test.xml");
        
        
        XmlFileWriter session_xfw = new XmlFileWriter("session");
        Element sms_session = session_xfw.createSessionElement("SMS", ht_sms_session);
        Element mms_session = session_xfw.createSessionElement("MMS", ht_mms_session);
        session_xfw.addElement(sms_session);
        session_xfw.addElement(mms_session);
        session_xfw.createXML("C:/session.xml");
        
    }	
}
