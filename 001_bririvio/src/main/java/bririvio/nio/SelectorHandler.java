/*
 * A per-connection base handler that holds a socket or server-socket channel, pooled read and
 * write buffers, an idle timeout, and a deferred interest-operation request. SelectorThread passes
 * each ready key to handleAccept, handleConnect, handleReadEvent or handleWriteEvent. The read and
 * write event methods do the channel I/O themselves and then call the overridable hooks handleRead
 * and handleWrite. Any failure goes to handleException, whose default closes the handler. Closing
 * returns both buffers to ByteBufferPool and nulls the channel, selector and buffer references, so
 * a closed handler needs init again before reuse. Setting the waiting-close flag makes the next
 * read, write or timeout event close the handler.
 */
package bririvio.nio;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import bririvio.collections.ByteBufferPool;
import bririvio.util.Util;

public abstract class SelectorHandler {
	/**
	 * These are results for handleRead. handleReadEvent treats any non-zero value, S_ERROR
	 * included, as a finished message and clears the read buffer, while 0 leaves the data so the
	 * next read appends to it.
	 */
	public static final int S_READ_DONE = 1;
	public static final int S_NEED_MORE_DATA = 0;
	public static final int S_ERROR = -1;

	public ServerSocketChannel mServerSocketChannel = null;

	public SocketChannel mSocketChannel = null;
	public SelectorThread mSelector = null;
	/**
	 * Idle limit compared with mLastActiveTime by the selector thread.
	 */
	int mTimeOut = 20000; // milli seconds
	/**
	 * While this is 0, the selector thread skips the timeout check for this handler.
	 */
	long mLastActiveTime = 0;
	long mNextActiveTime = 0;
	int mNextOperatoion = 0;
	public ByteBuffer mWriteBuffer = null;
	public ByteBuffer mReadBuffer = null;
	boolean isWaitingClose = false;

	/**
	 * Counts read or write events since the last completed message; the first such event stamps
	 * mOPEventStartTime.
	 */
	int mOPEventCount = 0;
	long mOPEventStartTime = 0;
	public String mIP = null;

	/**
	 * Assigns references, so afterwards both handlers share the same channel and buffer objects;
	 * mReceivedTime is not copied.
	 */
	public void copy(SelectorHandler sh) {
		mOPEventCount = sh.mOPEventCount;
		mOPEventStartTime = sh.mOPEventStartTime;
		isWaitingClose = sh.isWaitingClose;
		mReadBuffer = sh.mReadBuffer;
		mWriteBuffer = sh.mWriteBuffer;
		mNextActiveTime = sh.mNextActiveTime;
		mNextOperatoion = sh.mNextOperatoion;
		mTimeOut = sh.mTimeOut;
		mLastActiveTime = sh.mLastActiveTime;
		mServerSocketChannel = sh.mServerSocketChannel;

		mSocketChannel = sh.mSocketChannel;
		mSelector = sh.mSelector;
		mIP = sh.mIP;
	}

	/**
	 * This overload leaves mLastActiveTime unchanged, so a new handler is exempt from timeouts
	 * until setCurrentTime runs.
	 */
	public void init(SelectorThread selector, SocketChannel sc, int read_buffer_size, int write_buffer_size) {
		selector(selector);
		socketChannel(sc);
		allocateReadBuffer(read_buffer_size);
		allocateWriteBuffer(write_buffer_size);
	}

	/**
	 * Stamping the time here starts the timeout clock at registration.
	 */
	public void init(SelectorThread selector, SocketChannel sc, int read_buffer_size, int write_buffer_size, int timeout_milliseconds) {
		init(selector, sc, read_buffer_size, write_buffer_size);
		setCurrentTime();
		setTimeOut(timeout_milliseconds);
	}

	/**
	 * A listening handler gets no buffers; only the timeout clock is started.
	 */
	public void init(SelectorThread selector, ServerSocketChannel ssc, int timeout_milliseconds) {
		selector(selector);
		serverSocketChannel(ssc);
		setCurrentTime();
		setTimeOut(timeout_milliseconds);
	}

	public void selector(SelectorThread selector) {
		mSelector = selector;
	}

	/**
	 * Any exception while resolving the peer address, such as a null address on an unconnected
	 * socket, records "unknown".
	 */
	public void socketChannel(SocketChannel sc) {
		mSocketChannel = sc;
		try {
			mIP = mSocketChannel.socket().getInetAddress().getHostAddress();
		} catch (Exception e) {
			mIP = "unknown";
		}
	}

	public void serverSocketChannel(ServerSocketChannel ssc) {
		mServerSocketChannel = ssc;
	}

	/**
	 * A buffer with the same capacity is kept: re-initialising with 8192 over an 8192 buffer
	 * reuses it, while any other size fetches a new one from the pool.
	 */
	public void allocateReadBuffer(int size) {
		if (mReadBuffer != null && mReadBuffer.capacity() == size) return;
		mReadBuffer = ByteBufferPool.getInstance().getByteBuffer(size);
	}

	public void allocateWriteBuffer(int size) {
		if (mWriteBuffer != null && mWriteBuffer.capacity() == size) return;
		mWriteBuffer = ByteBufferPool.getInstance().getByteBuffer(size);
	}

	public SelectorThread selector() {
		return mSelector;
	}

	public String socketIP() {
		return mIP;
	}

	public SelectableChannel selectableChannel() {
		return mSocketChannel;
	}

	public SocketChannel socketChannel() {
		return mSocketChannel;
	}

	public ServerSocketChannel serverSocketChannel() {
		return mServerSocketChannel;
	}

	public void setTimeOut(int n) {
		mTimeOut = n;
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
		return "" + this.hashCode();
	}

	/**
	 * An option above 0 makes the selector thread hold interest at 0 until next_active_time has
	 * passed, then apply option and reset both values to 0.
	 */
	public void nextOperation(int option, long next_active_time) {
		mNextOperatoion = option;
		mNextActiveTime = next_active_time;
	}

	public long nextActiveTime() {
		return mNextActiveTime;
	}

	public int nextOptions() {
		return mNextOperatoion;
	}

	public int getOPEventCount() {
		return mOPEventCount;
	}

	/**
	 * Measured from the first event of the current message; the start time is stale once the count
	 * has been reset to 0.
	 */
	public long getOPEventRunningTime() {
		return System.currentTimeMillis() - mOPEventStartTime;
	}

	/**
	 * handleClose runs first, while the channel and buffers are still set. Errors from payback or
	 * channel close are swallowed, and the finally block drops the references regardless. The
	 * server socket channel is left as it is.
	 */
	public void close() {
		handleClose();
		try {
			ByteBufferPool.getInstance().payback(mReadBuffer);
			ByteBufferPool.getInstance().payback(mWriteBuffer);
			mSocketChannel.close();
		} catch (Exception e) {
		} finally {
			mReadBuffer = null;
			mWriteBuffer = null;
			mSelector = null;
			mSocketChannel = null;
		}
	}

	public void handleClose() {
	}

	public boolean isWaitingClose() {
		return isWaitingClose;
	}

	public void setWaitingClose(boolean b) {
		isWaitingClose = b;
	}

	long mReceivedTime = 0;

	/**
	 * Returns the bytes read, or 0 when the handler was waiting to close. End of stream (read
	 * returns -1) becomes a SocketReadException for handleException, and -1 is returned. The
	 * selector thread refreshes activity time only for results above 0.
	 */
	public int handleReadEvent() {
		int n_res = 0;
		int read_bytes = 0;
		if (isWaitingClose) {
			close();
			return 0;
		}
		try {
			if (mOPEventCount == 0) mOPEventStartTime = System.currentTimeMillis();

			mOPEventCount += 1;

			read_bytes = mSocketChannel.read(mReadBuffer);
			if (read_bytes < 0) throw new SocketReadException("read error. read_bytes=[" + read_bytes + "]");

		} catch (SocketReadException e) {
			handleException(e);
			return read_bytes;
		} catch (Exception e) {
			handleException(e);
			return read_bytes;
		}

		try {
			/* handle received data */
			mReceivedTime = System.currentTimeMillis();
			// handleRead sees the buffer unflipped, with its position just past the received
			// bytes.
			n_res = handleRead();
			if (n_res != 0) {
				mOPEventCount = 0;
				if (mReadBuffer != null) mReadBuffer.clear();
			}
			return read_bytes;
		} catch (Exception e) {
			handleException(e);
			return read_bytes;
		}
	}

	/**
	 * Sends from the buffer's position to its limit. A partial write re-arms OP_WRITE and returns
	 * early. A complete write calls handleWrite, then clears the buffer and resets the event
	 * count.
	 */
	public int handleWriteEvent() {
		int write_bytes = 0;
		if (isWaitingClose) {
			close();
			return 0;
		}
		try {
			if (mOPEventCount == 0) mOPEventStartTime = System.currentTimeMillis();
			mOPEventCount += 1;
			write_bytes = mSocketChannel.write(mWriteBuffer);
			if (write_bytes < 0) {
				throw new SocketWriteException("write error. write_bytes=[" + write_bytes + "]");
			}
			if (mWriteBuffer.hasRemaining() == true) {
				/* not everything was sent; wait for the next write event */
				mSelector.interestOps(mSocketChannel, SelectionKey.OP_WRITE);
				return write_bytes;
			}
		} catch (SocketWriteException e) {
			handleException(e);
			return write_bytes;
		} catch (Exception e) {
			handleException(e);
			return write_bytes;
		}
		try {
			handleWrite();
			mWriteBuffer.clear();
			mOPEventCount = 0;
			return write_bytes;
		} catch (Exception e) {
			handleException(e);
			return write_bytes;
		}
	}

	/**
	 * The payload must already sit at index 0 of mWriteBuffer. With len_to_send 100, position
	 * becomes 0 and limit 100, so exactly 100 bytes are sent. Returns 0 on success and -1 if the
	 * channel is unregistered or the change fails.
	 */
	public int setOPWrite(int len_to_send) {
		mWriteBuffer.clear();
		mWriteBuffer.limit(len_to_send);
		return mSelector.interestOps(mSocketChannel, SelectionKey.OP_WRITE);
	}

	public int setOPRead() {
		return mSelector.interestOps(mSocketChannel, SelectionKey.OP_READ);
	}

	/**
	 * Interest 0 pauses all events on the channel; timeout checks still run for it.
	 */
	public int setOPReset() {
		return mSelector.interestOps(mSocketChannel, 0);
	}

	public void handleConnect() {
		Util.llog("this function can't be called as default");
		Util.llog("it must be override");
		Util.llog(Util.getExceptionHintAll(new Exception("override function")));
	}

	public void handleAccept() {
		Util.llog("this function can't be called as default");
		Util.llog("it must be override");
		Util.llog(Util.getExceptionHintAll(new Exception("override function")));
	}

	public int handleWrite() {
		Util.llog("this function can't be called as default");
		Util.llog("it must be override");
		Util.llog(Util.getExceptionHintAll(new Exception("override function")));
		return 0;
	}

	/**
	 * The default returns 1, so an un-overridden handler treats every read as complete and its
	 * buffer gets cleared.
	 */
	public int handleRead() {
		try {
			throw new Exception("override function");
		} catch (Exception e) {
			Util.llog("this function can't be called as default");
			Util.llog("it must be override");
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * The default does nothing unless closing is pending, and it does not refresh the activity
	 * time, so the selector thread calls it again on every pass.
	 */
	public void handleTimeout() {
		if (isWaitingClose) {
			close();
			return;
		}
	}

	/**
	 * The event methods return right after calling this and do not close the channel themselves;
	 * this default closes first and then logs.
	 */
	public void handleException(Exception e) {
		close();
		Util.llog("this function can't be called as default");
		Util.llog("it must be override");
		Util.llog("it must have close() function.");
		Util.llog(Util.getExceptionHintAll(e));
	}
}
