/*
 * Defines the protocol's message type codes, each given both as a string for building packets and
 * as an int for comparing, plus packet size limits and result codes. Every request code is even
 * and its ack is the next odd number, for example BIND 100 and BIND_ACK 101.
 */
package priralio.mmsplus.api;

public class MMSPlusM
{
	public static final String BIND 					= "100";
	public static final String BIND_ACK 				= "101";
	public static final String TEMPLATE 				= "102";
	public static final String TEMPLATE_ACK 			= "103";
	public static final String MESSAGE 					= "104";
	public static final String MESSAGE_ACK 				= "105";
	public static final String REPORT 					= "106";
	public static final String REPORT_ACK 				= "107";
	public static final String AUTH						= "108";
	public static final String AUTH_ACK					= "109";
	public static final String GREPORT 					= "110";
	public static final String GREPORT_ACK 				= "111";
	
	public static final String LINK 					= "200";
	public static final String LINK_ACK 				= "201";
	

	public static final int T_BIND 						= 100;
	public static final int T_BIND_ACK 					= 101;
	public static final int T_TEMPLATE 					= 102;
	public static final int T_TEMPLATE_ACK 				= 103;
	public static final int T_MESSAGE 					= 104;
	public static final int T_MESSAGE_ACK 				= 105;
	public static final int T_REPORT 					= 106;
	public static final int T_REPORT_ACK 				= 107;
	public static final int T_AUTH						= 108;
	public static final int T_AUTH_ACK					= 109;
	public static final int T_GREPORT 					= 110;
	public static final int T_GREPORT_ACK 				= 111;
	
	public static final int T_LINK 						= 200;
	public static final int T_LINK_ACK 					= 201;

	/**
	 * PACKET_MAX_SIZE works out to 10 * 1024 * 1024 = 10,485,760, and each MMSPlusPacket uses it
	 * as its write buffer size.
	 */
	public static final int PACKET_HEADER_LEN 			= 90;
	public static final int PACKET_ATTACHE_HEADER_LEN 	= 60;
	public static final int PACKET_MAX_SIZE 			= 10 * 1024 * 1024;

	
	/**
	 * Result codes come as string and int pairs with the same digits; for example, R_SUCCESS
	 * "1000" matches T_SUCCESS 1000.
	 */
	public static final String R_SUCCESS 			 	= "1000";
	public static final String R_FAIL 				 	= "2000";
	public static final String R_FAIL_RETRY 			= "4900";
	
	public static final int T_SUCCESS 			 		= 1000;
	public static final int T_FAIL 				 		= 2000;
	public static final int T_FAIL_RETRY 				= 4900;

	public static final String S_RECV					= "R";
	public static final String S_SEND					= "S";
	
}
