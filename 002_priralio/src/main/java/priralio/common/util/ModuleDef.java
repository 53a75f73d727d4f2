/*
 * Maps module type codes to short lowercase names and back through two static switches over the
 * constants below. Codes 0 to 6 pair with the names here, with 6 and the empty name as the unknown
 * pair. Neither method keeps any state, so both can be called in any order.
 */
package priralio.common.util;

public class ModuleDef {
	public final static int MODULE_TYPE_SMS		=	0;
	public final static int MODULE_TYPE_MMS	    =	1;
	public final static int MODULE_TYPE_PI		=	2;
	public final static int MODULE_TYPE_MMSMO	=	3;
	public final static int MODULE_TYPE_URLPLUS	=	4;
	public final static int MODULE_TYPE_MMSPLUS	=	5;
	public final static int MODULE_TYPE_UNKNOWN =	6;
	public final static String MODULE_NAME_SMS		    = "sms";
	public final static String MODULE_NAME_MMS	    	= "mms";
	public final static String MODULE_NAME_MMSMO    	= "mmsmo";
	public final static String MODULE_NAME_PI		    = "pi";
	public final static String MODULE_NAME_URLPLUS  	= "urlplus";	/*MO에서 URL+ 서비스*/
	public final static String MODULE_NAME_MMSPLUS  	= "mmsplus";	/*MO에서 WAP PUSH + 서비스*/
	public final static String MODULE_NAME_UNKNOWN	    = "";
	
	/**
	 * Gives the name for a type code; any code without a case, including MODULE_TYPE_UNKNOWN,
	 * falls to the default and returns the empty string.
	 */
	public static String convertTypeToName(int module_type) {
		String result = "";
		
		switch ( module_type ) {
			case MODULE_TYPE_SMS:
				result = MODULE_NAME_SMS;
				break;
			case MODULE_TYPE_MMS:
				result = MODULE_NAME_MMS;
				break;
			case MODULE_TYPE_PI:
				result = MODULE_NAME_PI;
				break;
			case MODULE_TYPE_MMSMO:
				result = MODULE_NAME_MMS;
				break;
			case MODULE_TYPE_URLPLUS:
				result = MODULE_NAME_URLPLUS;
				break;
			case MODULE_TYPE_MMSPLUS:
				result = MODULE_NAME_MMSPLUS;
				break;
			default:
				break;
		}
		return result;
	}
	
	/**
	 * Gives the type for a name. Matching is exact and case-sensitive, so "SMS" gives
	 * MODULE_TYPE_UNKNOWN.
	 */
	public static int convertNameToType(String module_name) {
		int result = MODULE_TYPE_UNKNOWN;
		
		// Calling equals on the constant makes a null name fall through to MODULE_TYPE_UNKNOWN
		// instead of throwing.
		if ( MODULE_NAME_SMS.equals(module_name) ) {
			result = MODULE_TYPE_SMS;
		}
		else if ( MODULE_NAME_MMS.equals(module_name) ) {
			result = MODULE_TYPE_MMS;
		}
		else if ( MODULE_NAME_MMSMO.equals(module_name) ) {
			result = MODULE_TYPE_MMSMO;
		}
		else if ( MODULE_NAME_PI.equals(module_name) ) {
			result = MODULE_TYPE_PI;
		}
		else if ( MODULE_NAME_URLPLUS.equals(module_name) ) {
			result = MODULE_TYPE_URLPLUS;
		}
		else if ( MODULE_NAME_MMSPLUS.equals(module_name) ) {
			result = MODULE_TYPE_MMSPLUS;
		}
		else {
			result = MODULE_TYPE_UNKNOWN;
		}
		
		return result;
	}
	
};
