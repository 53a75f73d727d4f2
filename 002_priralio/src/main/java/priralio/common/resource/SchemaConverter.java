package priralio.common.resource;

import java.io.File;
import java.util.Hashtable;

import priralio.common.log.Log;
import priralio.common.util.XmlFileReader;

import bririvio.log.Logx;
import bririvio.template.InnerMsg;

/**
 * 메시지 스키마 컨버터
 * 
 */
public class SchemaConverter extends InnerMsg {
    
/**
 * 메시지 타입에 대한 변환
 */
	Hashtable<String, String> mMsgType = new Hashtable<String, String>();
/**
 * 통신사 타입에 대한 변환
 */
	Hashtable<String, String> mTelcoType = new Hashtable<String, String>();


	public Logx mLogger = Log.getLogx("sys");
    public String mCurrentType = "S_INIT";
    
    
 /**
  *  변환설정을 읽어들여 변환 테이블을 만든다.
  * @param xml_file
  * @param moduleType
  * @return
  */
	public int load(String xml_file, String moduleType) {
		
		try {
            // Returning -1 when the file is unreadable leaves the earlier tables in place and sets
            // no error message, so getErrMsg may not explain the failure.
            File thisXmlFile = new File(xml_file);
            if (!thisXmlFile.canRead()) return -1;

			// Both tables are read from the same file, one for message types and one for carrier
			// types.
			mMsgType = XmlFileReader.getHashTableFromFile(xml_file, XmlFileReader.TYPE.SCHEMA_CONVERT_MSG);
			mTelcoType = XmlFileReader.getHashTableFromFile(xml_file, XmlFileReader.TYPE.SCHEMA_CONVERT_TELCO);

		} catch (Exception e) {
            setErrMsg(e.getMessage());
			return -1;
		}
		
		return 0;
	}

	
/**
 * 메시지 타입을 변환한다.
 * @param type
 * @return
 */
 	public String convertMsgType(String type) {

 		// A null type maps to the fixed string "NUL" and never reaches the table.
 		if (type == null) return "NUL";

		String r = mMsgType.get(type);
		// Lookup order: the exact type, then the "default" entry, then the input unchanged.
		if (r == null) {
			r = mMsgType.get("default");
			if (r == null) return type;
			return r;
		}
		return r;
	}

 	
 /**
 * 통신사 타입을 변환한다.
 * @param type
 * @return
 */
 	public String convertTelcoType(String type) {

 		if (type == null) return "NUL";
 		
 		// Same fallback as convertMsgType: exact match, then "default", then the input itself.
 		String r = mTelcoType.get(type);
		if (r == null) {
			r = mTelcoType.get("default");
			if (r == null) return type;
			return r;
		}
		return r;
	}

 	
 /**
 *  테스트 메인
 * @param args
 */
  	public static void main(String args[]) {
  		SchemaConverter sc = new SchemaConverter();
  		sc.load("C:/eclipse/Workspace/priralio-uagent2/conf/sms/convert.xml", "sms");
	}
}
