/*
 * The value of every constant equals its own name, so the Java name and the packet field name
 * match. The comments group the constants by the messages that use them, and SKNMMSField extends
 * this class with the MMS fields.
 */
package priralio.common.api.skn;

/**
 * Field names of the SKN SMS packets (SKNSMSPacket).
 */
public class SKNSMSField {
	// ACK and REPORT
	public final static String KEY = "KEY";
	public final static String CODE = "CODE";
	public final static String DATA = "DATA";
	public final static String DATE = "DATE";
	public final static String NET = "NET";

	// AUTH
	public final static String ID = "ID";
	public final static String PWD = "PWD";
	public final static String REPORT_LINE = "REPORT_LINE";
	public final static String VERSION = "VERSION";

	// SUBMIT
	public final static String RECEIVER = "RECEIVER";
	public final static String MSG = "MSG";
	public final static String CALLBACK = "CALLBACK";
	public final static String TYPE = "TYPE";
}
