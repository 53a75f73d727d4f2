/*
 * A FIFO queue over a LinkedList with an optional size cap and last push and pop times. Every list
 * access locks this object.
 */
package bririvio.queue;

import java.util.LinkedList;

public class Que<TYPE> {
	LinkedList<TYPE> mll = new LinkedList<TYPE>(); 
	long lastPopTime = 0;
	long lastPushTime = 0;
	int max = -1;

	public Que(){		
	}
	
	public Que(int max) { 
		setMax(max);
	}
	
	public long getLastPopTime() {
		return lastPopTime;
	}

	public void setMax(int max) {
		this.max = max;
	}
	public int getMax() {
		return max;
	}
	public void setLastPopTime(long lastPopTime) {
		this.lastPopTime = lastPopTime;
	}

	public long getLastPushTime() {
		return lastPushTime;
	}

	public void setLastPushTime(long lastPushTime) {
		this.lastPushTime = lastPushTime;
	}

	public void clear() {
		synchronized(this) {
			mll.clear();
		}
	}
	//FAIL = 0
	//SUCCESS = 1
	public int push(TYPE o) {
		synchronized(this) {
			// A max of zero or less means no cap; a push at the cap returns 0 without storing.
			if (max > 0 && mll.size() >= max) return 0;
			setLastPushTime(System.currentTimeMillis());
			mll.offer(o);
			return 1;
		}
	}
	public TYPE pop() {
		synchronized(this) {
			// The pop time is stamped even when the queue is empty and poll returns null.
			setLastPopTime(System.currentTimeMillis());
			return mll.poll();			
		}
	}
	public int size() { 
		synchronized(this) {
			return mll.size();
		}
	}
	public int count() {
		return size();
	}	
}
