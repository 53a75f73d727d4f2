package priralio.phoneinfo.api;

/**
 * Field names of the phone info (PI) packets. PIPacket gives each its wire type and length.
 */
public class PIField
{
	/**
	 * These names are also the keys PIPacket compares against. Renaming RESULT or SN changes which
	 * fields go on the wire as ints.
	 */
	public final static String ID       = "ID";
	public final static String PWD      = "PWD";
	public final static String TID      = "TID";
	public final static String RESULT   = "RESULT";
	public final static String DSTADDR  = "DSTADDR";
	public final static String SN       = "SN";
	public final static String TEL      = "TEL";
	public final static String MODEL    = "MODEL";
	public final static String MMS_YN   = "MMS_YN";
	public final static String SIZE     = "SIZE";
	public final static String SMART_YN = "SMART_YN";
}
