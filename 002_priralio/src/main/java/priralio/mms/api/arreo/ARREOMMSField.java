/*
 * String keys for the ARREO MMS relay packet fields. ARREOMMSPacket pairs each key with a byte
 * width in its message layouts, so one key, such as MsgSeq, can appear in several message ids.
 */
package priralio.mms.api.arreo;

/**
 * Field titles of the ARREO MMS relay protocol (ARREOMMSPacket).
 */
public class ARREOMMSField
{
	public static final String Id = "Id";
	public static final String Pwd = "Pwd";
	public static final String UserID = "UserID";
	/**
	 * Code holds the result in each response id (31, 11, 21, 41) and the delivery status in a 20
	 * report.
	 */
	public static final String Code = "Code";
	public static final String MsgSeq = "MsgSeq";
	public static final String Phone = "Phone";
	public static final String Callback = "Callback";
	public static final String Subject = "Subject";
	public static final String TextType = "TextType";
	public static final String Msg = "Msg";
	public static final String FileCnt = "FileCnt";
	public static final String SentDate = "SentDate";
	public static final String DoneDate = "DoneDate";
	public static final String Telecom = "Telecom";
}
