package priralio.common.resource;

import java.util.Hashtable;

import priralio.common.util.XmlFileReader;

import bririvio.template.InnerMsg;

/**
 * Descriptions of the relay's result codes, from conf/&lt;module&gt;/result.xml:
 * &lt;code msgtype="21,b"&gt;&lt;result&gt;0&lt;/result&gt;&lt;description&gt;..&lt;/description&gt;&lt;/code&gt;.
 */
public class ResultDescriptor extends InnerMsg {
	Hashtable<String, String> mHt = new Hashtable<String, String>();

	public int load(String xml_file) {
		Hashtable<String, String> ht = XmlFileReader.getHashTableFromFile(xml_file, XmlFileReader.TYPE.RESULT_DESCRIPT);
		if (ht == null) {
			setErrMsg("can't read result description file=[{}]", xml_file);
			return -1;
		}
		// The table is replaced only after a successful read, so a failed reload keeps the
		// descriptions already loaded.
		mHt = ht;
		return 0;
	}

	/** The description of the code for the message type, or null. */
	public String getDescription(String msg_type, String code) {
		// Keys are "msgtype-code". For example, type 21 with code 0 looks up "21-0"; an unknown
		// pair gives null.
		return mHt.get(msg_type + "-" + code);
	}

	public String getDescription(int msg_type, int code) {
		return getDescription(String.valueOf(msg_type), String.valueOf(code));
	}
}
