package priralio.js.common.protocol.inner;

import priralio.common.util.ModuleDef;

import bririvio.util.Util;

/**
 * Field names of the inner (prepaid) protocol carried in YPacket JSON maps, and the conversion of
 * its result codes to the codes of the past SMS protocol.
 * Types: 2010/2011 bind, 2020/2021 link, 2030/2031 deliver (client key, remaining count),
 * 2040/2041 report.
 */
public class LMC
{
	public static final String COM_ID				= "COM_ID";
	public static final String COM_PW				= "COM_PW";

	public static final String RS_RSLT				= "RSLT";
	public static final String RS_DESC				= "DESC";
	public static final String RS_NUM				= "NUM";
	public static final String RS_TIME				= "TIME";
	public static final String RS_CLI_KEY			= "CLI_KEY";
	public static final String RS_REMAIN_CNT		= "REMAIN_CNT";
	public static final String RS_SVC_TYPE			= "SVC_TYPE";
	public static final String RS_MSG_TYPE			= "MSG_TYPE";
	public static final String RS_TXT_TYPE			= "TXT_TYPE";
	public static final String RS_SUB_ID			= "SUB_ID";
	public static final String RS_NIGHTBLOCK		= "NIGHTBLOCK";
	public static final String RS_NIGHTLIFETIME		= "NIGHTLIFETIME";
	public static final String RS_ORGADDR			= "ORGADDR";
	public static final String RS_DSTADDR			= "DSTADDR";
	public static final String RS_CALLBACK			= "CALLBACK";
	public static final String RS_SUBJECT			= "SUBJECT";
	public static final String RS_MSG				= "MSG";
	public static final String RS_FILE_CNT			= "FILE_CNT";
	public static final String RS_NET				= "NET";
	public static final String RS_RSLTDATE			= "RSLTDATE";

	/**
	 * SMS results become the past SMS codes the SMS sender switches on: 1000 success gives 0,
	 * 5201 (success, as the MMS sender takes it) gives 18, 4900 (not enough remaining count) gives
	 * 19; any other code keeps its number. Other modules keep the code as sent.
	 */
	public static int convertResultToPast(int moduleType, String code)
	{
		int result = Util.atoi(code);
		// Only the SMS module needs the past codes. Every other module gets the parsed number
		// unchanged.
		if(moduleType != ModuleDef.MODULE_TYPE_SMS)
			return result;

		switch(result)
		{
			case 1000:	return 0;
			// For SMS, 5201 is mapped too, so the SMS sender receives 18 where the MMS sender
			// receives 5201.
			case 5201:	return 18;
			case 4900:	return 19;
			// Unmapped codes pass through with their own number. For example, 4901 stays 4901.
			default:	return result;
		}
	}
}
