/*
 * Negative int codes for two socket conditions: timeout and end of stream.
 */
package bririvio.error;

public class Error {
	
	public static int SOCKET_TIMEOUT = -100;
	public static int SOCKET_REACH_AT_THE_END_OF_STREAM = -101;
	
	public Error()
	{
		
	}
}
