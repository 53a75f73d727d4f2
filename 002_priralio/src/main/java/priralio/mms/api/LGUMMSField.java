/*
 * Names the fields that LGUMMSPacket registers for each message type. Each constant is both the
 * key given to schema and the title later passed to getString, so a renamed value must still match
 * on both sides.
 */
package priralio.mms.api;

/**
 * Field titles of the LGU+ MMS relay protocol (LGUMMSPacket).
 */
public class LGUMMSField
{
	public static final String Id = "Id";
	public static final String Pwd = "Pwd";
	public static final String LineType = "LineType";
	public static final String Auth = "Auth";
	public static final String Cipher = "Cipher";
	public static final String Version = "Version";
	/**
	 * Code has a width of 4 in most types but 12 in J.
	 */
	public static final String Code = "Code";
	public static final String MsgSeq = "MsgSeq";
	public static final String RcvCnt = "RcvCnt";
	public static final String TextType = "TextType";
	public static final String ContentType = "ContentType";
	public static final String SubId = "SubId";
	public static final String Subject = "Subject";
	public static final String Msg = "Msg";
	public static final String Callback = "Callback";
	public static final String FileCnt = "FileCnt";
	public static final String Encrypt = "Encrypt";
	public static final String Phone = "Phone";
	public static final String DoneDate = "DoneDate";
	public static final String Telecom = "Telecom";
}
