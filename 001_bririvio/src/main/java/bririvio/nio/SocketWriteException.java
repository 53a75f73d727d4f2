/*
 * Signals a failed socket write, raised for negative write counts.
 */
package bririvio.nio;

public class SocketWriteException extends SocketIOException{
	private static final long serialVersionUID = 1L;
	public SocketWriteException(String message){
		super(message);
	}
}
