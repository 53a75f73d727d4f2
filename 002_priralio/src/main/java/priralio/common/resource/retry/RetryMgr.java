package priralio.common.resource.retry;

import java.util.HashMap;
import java.util.Iterator;

/**
 * How often each message key was sent again, shared by the senders of one module
 * (ResourceManager.getRetryMgr).
 */
public class RetryMgr {
	HashMap<String, long[]> mHt = new HashMap<String, long[]>();	// key to { count, last time }

	public synchronized int getSendCount(String key) {
		long[] entry = mHt.get(key);
		return entry == null ? 0 : (int) entry[0];
	}

	public synchronized void add(String key) {
		long[] entry = mHt.get(key);
		// The count and its time are written together in a new array. The first add gives a count
		// of 1.
		mHt.put(key, new long[] { entry == null ? 1 : entry[0] + 1, System.currentTimeMillis() });
	}

	public synchronized void delete(String key) {
		mHt.remove(key);
	}

	/** Drops the keys last counted more than max_age_millis ago; returns how many. */
	public synchronized int pruner(long max_age_millis) {
		int count = 0;
		long now = System.currentTimeMillis();
		for (Iterator<long[]> it = mHt.values().iterator(); it.hasNext();) {
			// Age is measured from the last add, not the first, so a key that is still being
			// retried is kept.
			if (now - it.next()[1] > max_age_millis) {
				it.remove();
				count++;
			}
		}
		return count;
	}
}
