package priralio.common.util;

public class MsgTypeConv
{
	/*******************************************
	 * sms = p , sms(0) pi(3)
	 * pi     = u, pi(1)
	 * mms = c, mms(7)
	 ******************************************/
	/**
	 * ###############################################################
	 * [FUNC] conv
	 * [DESC] 조건에 따라 content type 변환
	 * [PARAM] $agent_msg_type 
	 * [RETURN] p: sms
	 *          u: pi
	 *          c: mms
	 * ###############################################################
	 */
	public final static String conv(String agent_msg_type, int msg_len) {
		// A length below 1 returns "e" whatever the type; an unlisted type returns null.
		if ( msg_len < 1 )
			return "e";
		if ( "0".equals(agent_msg_type) || "3".equals(agent_msg_type))
			return "p";
		else if ( "1".equals(agent_msg_type) )
			return "u";
		else if ( "7".equals(agent_msg_type) )
			return "c";
		else
			return null;
	}

	// conv msgtype => dest for sms(detail)
	public final static String convSMS(String agent_msg_type) {
		// Any unlisted type, including null, falls back to "0".
		if ( "0".equals(agent_msg_type))
			return "0";
		else if ( "1".equals(agent_msg_type) )
			return "1";
		else if ( "2".equals(agent_msg_type) )
			return "2";
		else if ( "3".equals(agent_msg_type) )
			return "3";
        else 
			return "0";
	}

	/**
	 * Types "0", "1" and "7" map to "1", "2" and "7"; a length below 1 gives "-1".
	 */
	public final static String convForXroshot(String agent_msg_type, int msg_len) {
		if ( msg_len < 1 )
			return "-1";
		else if ( "0".equals(agent_msg_type))
			return "1";
		else if ( "1".equals(agent_msg_type))
			return "2";
		else if ( "7".equals(agent_msg_type) )
			return "7";
        else 
			return null;
	}
	
}
