/*
 * Signals a failed socket read, such as end of stream.
 */
package bririvio.nio;

public class SocketReadException extends SocketIOException{
	private static final long serialVersionUID = 1L;
	public SocketReadException(String message){
		super(message);
	}
}
