/*
 * String keys for the LGU+ SMS relay packet fields. Each value equals its constant's name, so code
 * that builds or reads the packets names a field by constant rather than by a literal.
 */
package priralio.sms.api;

/**
 * Field titles of the LGU+ SMS relay packets (LGUSMSPacket).
 */
public class LGUSMS {
	public final static String ID = "ID";
	public final static String PWD = "PWD";
	public final static String TID = "TID";
	public final static String LINE_TYPE = "LINE_TYPE";
	public final static String VERSION = "VERSION";
	public final static String AUTH = "AUTH";
	public final static String CIPHER = "CIPHER";
	/**
	 * RESULT is the shared answer field, so any response check reads it under this one key.
	 */
	public final static String RESULT = "RESULT";
	public final static String SUBID = "SUBID";
	public final static String MSGTYPE = "MSGTYPE";
	public final static String NIGHTBLOCK = "NIGHTBLOCK";
	public final static String NIGHTLIFETIME = "NIGHTLIFETIME";
	public final static String ORGADDR = "ORGADDR";
	public final static String DSTADDR = "DSTADDR";
	public final static String CALLBACK = "CALLBACK";
	public final static String TEXT = "TEXT";
	public final static String SN = "SN";
	public final static String MOBILECOM = "MOBILECOM";
	public final static String DELIVERTIME = "DELIVERTIME";
	public final static String ACCEPTTIME = "ACCEPTTIME";
}
