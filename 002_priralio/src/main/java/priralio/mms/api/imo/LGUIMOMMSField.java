package priralio.mms.api.imo;

/**
 * Field titles of the old LGU+ MMS gateway's report protocol (LGUIMOMMSPacket).
 */
public class LGUIMOMMSField
{
	public static final String Id = "Id";
	public static final String Pwd = "Pwd";
	/**
	 * This protocol carries the status code in Result, where the others use Code.
	 */
	public static final String Result = "Result";
	public static final String Phone = "Phone";
	public static final String MsgSeq = "MsgSeq";
	public static final String Telecom = "Telecom";
	public static final String DoneDate = "DoneDate";
}
