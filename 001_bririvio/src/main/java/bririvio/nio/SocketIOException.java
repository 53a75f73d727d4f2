/*
 * Base checked exception for socket read and write failures.
 */
package bririvio.nio;

public class SocketIOException extends Exception{
	public SocketIOException(String m){
		super(m);
	}
}
