/*
 * Holds per-connection state for a selector-driven socket: the channel, the selector thread, the
 * listener, 1 KB read and write buffers, the peer address and port, and timing fields. One
 * constructor takes an already-connected channel and reads the peer address from its socket. The
 * other stores a given address and port and sets no channel. nextOperation records an option and a
 * time, which nextOptions and nextActiveTime return. close closes the channel if one is set and
 * drops the selector reference.
 */
package bririvio.nio.packet;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import bririvio.nio.SelectorHandler;
import bririvio.nio.SelectorThread;

public class YBasePacket extends SelectorHandler {
	protected SocketChannel mSocketChannel = null;
	protected SelectorThread   mSelector = null;
	protected YPacketListener mListener;
	/**
	 * Timeout in milliseconds, default 5000; this class only stores it and returns it through
	 * getTimeOut.
	 */
	int     mTimeOut = 5000;

	long mLastActiveTime = 0;
	long mNextActiveTime = 0;
	int  mNextOperatoion = 0;

	/**
	 * Each buffer is fixed at 1024 bytes and allocated per instance, so one transfer through it
	 * holds at most 1024 bytes.
	 */
	protected ByteBuffer mReadBuffer  = ByteBuffer.allocate(1024);
	protected ByteBuffer mWriteBuffer = ByteBuffer.allocate(1024);

	protected String mIP    = "";
	protected int    mPort  = 0;

	public SocketChannel socketChannel() {
		return mSocketChannel;
	}

	public void setTimeOut(int milsec) {
		mTimeOut = milsec;
	}

	public int getTimeOut() {
		return mTimeOut;
	}

	public long getLastActiveTime() {
		return mLastActiveTime;
	}

	public void setCurrentTime() {
		mLastActiveTime = System.currentTimeMillis();
	}

	public String id() {
		// The id is the decimal text of hashCode, so two instances are not guaranteed distinct
		// ids.
		return (new StringBuilder(String.valueOf(hashCode()))).toString();
	}

	public YBasePacket() {};

	public YBasePacket(SelectorThread selector, YPacketListener listener, SocketChannel sc) {
		mSelector = selector;
		mListener = listener;
		mSocketChannel = sc;

		// The channel must already be connected, since getInetAddress returns null for an
		// unconnected socket and getHostAddress is then called on it.
		Socket  sock = mSocketChannel.socket();
		InetAddress ia = mSocketChannel.socket().getInetAddress();

		mIP   = ia.getHostAddress();
		mPort = sock.getPort();
	}

	/**
	 * No channel is set here, so socketChannel returns null and close skips the channel until one
	 * is assigned.
	 */
	public YBasePacket(SelectorThread selector, YPacketListener listener, String ip,  int port) {
		mSelector = selector;
		mListener = listener;
		mIP = ip;
		mPort = port;

		mIP = ip;
		mPort  = port;
	}

	public void nextOperation(int option, long next_active_time) {
		mNextOperatoion  = option;
		mNextActiveTime = next_active_time;
	}

	public String toString() {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("ip=(").append(mIP).append(")");
		sbuf.append("port=(").append(mPort).append(")");

		return sbuf.toString();
	}

	public void close() {
		try {
			if (mSocketChannel != null) {
				mSocketChannel.close();
			}
			// Exceptions from closing are swallowed, so callers never see a close failure.
			if (mSelector != null)
				mSelector = null;
		} catch (Exception e) {
			;
		}
	}

	public void setSelector(SelectorThread selector) {
		mSelector = selector;
	}

	public void setListener(YPacketListener listener) {
		mListener = listener;
	}

	public void handleException(Exception exception){
		;
	}

	public void handleTimeout() {
		;
	}

	public SocketChannel getSocketChannel() {
		return mSocketChannel;
	}

	/**
	 * Both values start at 0 until nextOperation is called.
	 */
	public long nextActiveTime() { return mNextActiveTime; }
	public int  nextOptions() { return mNextOperatoion; }

	public String getHostIP() {
		return mIP;
	}

	public int getPort() {
		return mPort;
	}

	public SelectorHandler selectorHandler() {
		return this;
	}
}
