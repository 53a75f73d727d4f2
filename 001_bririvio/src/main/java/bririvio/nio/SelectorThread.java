/*
 * A selector loop for one thread, in which each registered key carries a SelectorHandler as its
 * attachment. Each normal pass first checks handler timeouts and applies delayed interest
 * operations, then runs registration tasks queued by other threads, then selects for up to
 * mSelectPeriod ms and dispatches every ready key. Other threads register through
 * registerByOtherThread, which queues the work and wakes the selector so the actual register call
 * happens here. On failure the status becomes ABNORMAL, and doAbnormal opens a fresh selector;
 * closing the old one cancels every earlier registration.
 */
package bririvio.nio;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

import bririvio.template.Statex;
import bririvio.util.Util;

public class SelectorThread extends Statex implements Runnable {
	String mID = "";
	int mSelectPeriod = 500; // milliseconds
	/**
	 * Volatile so that wakeup from other threads reads the current selector; it is briefly null
	 * while doAbnormal swaps selectors.
	 */
	volatile Selector mSelector;
	/**
	 * Guarded by its own monitor: other threads append tasks and invokeTasks drains them.
	 */
	ArrayList<InvokeProcedure> mInvokeTasks = new ArrayList<InvokeProcedure>();
	int mErrorCount = 0;

	public SelectorThread(String id) {
		mID = id;
		// No selector exists yet; doAbnormal is what opens one and switches the status to NORMAL.
		setStatus(ABNORMAL);
	}

	public String ID() {
		return mID;
	}

	public SelectorThread() {
		setStatus(ABNORMAL);
	}

	public String toString() {
		String s_res = "id=(" + mID + ") period=(" + mSelectPeriod + ") socket count=(" + socketCount() + ")";
		return s_res;
	}

	/**
	 * Returns -1 when the selector is null or closed, since keys() then throws.
	 */
	public int socketCount() {
		try {
			return mSelector.keys().size();
		} catch (Exception e) {
			return -1;
		}
	}

	public void run() {
		startStatex();
	}

	/**
	 * Registering a channel can block while a select is in progress, so the work is queued for the
	 * selector thread and the select is woken to pick it up.
	 */
	public void registerByOtherThread(SocketChannel sc, int interest_opts, SelectorHandler sh) {
		synchronized (mInvokeTasks) {
			mInvokeTasks.add(new InvokeProcedure() {
				public int work() {
					register(sc, interest_opts, sh);
					return 0;
				}
			});
		}
		wakeup();
	}

	public void registerByOtherThread(ServerSocketChannel ssc, int interest_opts, SelectorHandler sh) {
		synchronized (mInvokeTasks) {
			mInvokeTasks.add(new InvokeProcedure() {
				public int work() {
					register(ssc, interest_opts, sh);
					return 0;
				}
			});
		}
		wakeup();
	}

	/**
	 * Tasks run while the lock is held, so other threads trying to queue work wait until the whole
	 * batch has finished.
	 */
	public void invokeTasks() {
		InvokeProcedure proc = null;

		synchronized (mInvokeTasks) {
			for (int i = 0; i < mInvokeTasks.size(); i++) {
				proc = mInvokeTasks.get(i);
				proc.work();
			}
			mInvokeTasks.clear();
		}

	}

	/**
	 * The 5-second pause is skipped while getLastLoopTime is not positive. The stack trace is
	 * printed only from the seventh consecutive failure onward, and a success resets the count.
	 */
	public void doAbnormal() {

		if (getLastLoopTime() > 0) {
			Util.sleep(5 * 1000);
		}
		try {
			if (mSelector != null) mSelector.close();
			mSelector = null;
			mSelector = Selector.open();
			mErrorCount = 0;
			setStatus(NORMAL);
		} catch (Exception e) {
			mErrorCount += 1;
			if (mErrorCount > 6) {
				e.printStackTrace();
			}
			setErrMsg(e.getMessage());
		}

	}

	/**
	 * Closing the selector also ends a select that is currently blocking.
	 */
	public void doRequestStop() {
		try {
			mSelector.close();
		} catch (Exception e) {
			setErrMsg(e.getMessage());
		}
	}

	/**
	 * Example: with timeout 20000, last active 1000 and now 21001, the gap 20001 exceeds 20000, so
	 * handleTimeout runs and the handler's delayed operations are skipped for this pass.
	 */
	public void invokeExtendedWorks() {
		/*
		 * check timeouts and apply delayed interest operations of the registered handlers
		 */
		SelectionKey sk;
		SelectorHandler sh;
		Iterator<SelectionKey> keys = mSelector.keys().iterator();
		while (keys.hasNext()) {
			sk = keys.next();
			sh = (SelectorHandler) sk.attachment();
			if (sh == null) continue;
			if (sh.getLastActiveTime() <= 0) continue;
			if (System.currentTimeMillis() - sh.getLastActiveTime() > sh.getTimeOut()) {
				sh.handleTimeout();
				continue;
			}

			if (sh.nextOptions() > 0) {
				if (sh.nextActiveTime() <= System.currentTimeMillis()) {
					interestOps(sh.socketChannel(), sh.nextOptions());
					sh.nextOperation(0, 0);
				} else {
					interestOps(sh.socketChannel(), 0);
				}
			}

		}
	}

	public void setSelectPeriod(int t) {
		mSelectPeriod = t;
	}

	public int getSelectPeriod() {
		return mSelectPeriod;
	}

	int mPreviousSelectedCount = 0;

	/**
	 * Timeouts and queued registrations are handled before select, so new channels take part in
	 * this pass's select.
	 */
	public void doNormal() {
		try {
			invokeExtendedWorks();
			invokeTasks();
			mPreviousSelectedCount = mSelector.select(mSelectPeriod);
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(e.getMessage());
			setStatus(ABNORMAL);
			return;
		}
		// select returns 0 after its period elapses or after a wakeup.
		if (mPreviousSelectedCount < 1) return;
		Iterator<SelectionKey> iter = mSelector.selectedKeys().iterator();
		while (iter.hasNext()) {
			processSelectionKey(iter.next());
			// Removing the key from the selected set is required; otherwise it stays selected and
			// is processed again on the next pass.
			iter.remove();
		}
	}

	/**
	 * Each set bit adds a name with a leading space, so OP_READ|OP_WRITE gives " OP_READ
	 * OP_WRITE".
	 */
	public String getOptions(int n) {
		String s_res = "";
		if ((n & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) s_res += " OP_ACCEPT";
		if ((n & SelectionKey.OP_READ) == SelectionKey.OP_READ) s_res += " OP_READ";
		if ((n & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) s_res += " OP_WRITE";
		if ((n & SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT) s_res += " OP_CONNECT";
		return s_res;
	}

	public void processSelectionKey(SelectionKey sk) {
		int readyOps = 0;
		SelectableChannel channel = sk.channel();
		SelectorHandler sh = (SelectorHandler) sk.attachment();

		if (sh == null) {
			Util.log("socket has no handler!");
			setErrMsg("socket has no handler!");
			return;
		}

		readyOps = sk.readyOps();
		// The ready operations are cleared from the interest set so the same readiness does not
		// fire again; handlers re-arm through setOPRead or setOPWrite. Only one branch below runs
		// per pass, in the order connect, read, write.
		sk.interestOps(sk.interestOps() & ~readyOps);
		if (channel instanceof ServerSocketChannel) {
			sh.setCurrentTime();
			sh.handleAccept();
			return;
		}
		if (sk.isConnectable()) {
			sh.setCurrentTime();
			sh.handleConnect();
		} else if (sk.isReadable()) {
			// Only reads or writes that moved bytes count as activity, so a failed or closing
			// event does not postpone the timeout.
			if (sh.handleReadEvent() > 0) sh.setCurrentTime();
		} else if (sk.isWritable()) {
			if (sh.handleWriteEvent() > 0) sh.setCurrentTime();
		}

	}

	public void wakeup() {
		// Copied to a local because doAbnormal can replace or null the field concurrently.
		Selector s = mSelector;
		if (s != null) s.wakeup();
	}

	/**
	 * Binds the handler to this thread and the channel, which also records the peer IP, before
	 * registering. Returns 0 on success and -1 on failure.
	 */
	public int register(SocketChannel channel, int options, SelectorHandler sh) {
		try {
			sh.selector(this);
			sh.socketChannel(channel);
			channel.configureBlocking(false);
			channel.register(mSelector, options, sh);
			mSelector.wakeup();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(e.getMessage());
			return -1;
		}
	}

	public int register(ServerSocketChannel channel, int options, SelectorHandler sh) {
		try {
			sh.selector(this);
			sh.serverSocketChannel(channel);
			channel.configureBlocking(false);
			channel.register(mSelector, options, sh);
			mSelector.wakeup();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			setErrMsg(e.getMessage());
			return -1;
		}
	}

	/**
	 * Negative ops return 1 without touching the key. A channel not registered with this selector
	 * returns -1. If setting the ops throws, for example on a cancelled key, the attached
	 * handler's handleException runs and -1 is returned.
	 */
	public int interestOps(SelectableChannel sc, int ops) {

		if (ops < 0) return 1;
		SelectionKey sk = sc.keyFor(mSelector);
		if (sk == null) {
			setErrMsg(mID + " channel=[" + sc + "] is not registered to selector");
			return -1;
		}

		try {
			sk.interestOps(ops);
		} catch (Exception e) {
			try {
				SelectorHandler sh = (SelectorHandler) sc.keyFor(mSelector).attachment();
				if (sh != null) sh.handleException(e);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return -1;
		}
		return 0;
	}
}
