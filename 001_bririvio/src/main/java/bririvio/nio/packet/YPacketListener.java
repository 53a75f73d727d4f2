package bririvio.nio.packet;

/**
 * Callbacks for timeout, read, write, connect and error events, each returning an int.
 */
public interface YPacketListener {
	public int eventTimeOut();
	public int eventReadCompleted();
	public int eventError(Exception exception);
	public int eventWriteCompleted();
	public int eventConnected();
};
