package priralio.common.api.skn;

/**
 * Field names of the SKN MMS packets (SKNMMSPacket): those of SMS, plus the MMS ones.
 * Attachment i (from 1) of a submit is sent as FILE&lt;i&gt;_NAME, _TYPE, _SVC and _DATA (Base64).
 */
public class SKNMMSField extends SKNSMSField {
	/**
	 * RECEIVERNUM is carried by reports; the rest go with a submit.
	 */
	public final static String RECEIVERNUM = "RECEIVERNUM";
	public final static String SUBJECT = "SUBJECT";
	public final static String CONTENTTYPE = "CONTENTTYPE";
	public final static String FILECNT = "FILECNT";
}
