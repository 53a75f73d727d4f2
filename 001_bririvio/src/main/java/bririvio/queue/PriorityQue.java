/*
 * Keeps objects in memory in several FIFO queues, one per priority, and pops them in a weighted
 * rotation given by a ratio string such as "1:2:8:3". build turns the ratio into a slot table of
 * queue indexes. push goes straight to the chosen Que, which takes its own lock. pop locks the
 * queue array while it walks the slot table from the current position.
 */
package bririvio.queue;

import java.util.Hashtable;

import bririvio.util.Next;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

public class PriorityQue<TYPE> {
	Que<TYPE>[] mQueues = null;
	int[] mPopIDX =null;
	int mPopPosition = 0;
	Next mNext = null;
	long lastPopTime = 0;
	long lastPushTime = 0;
	int max = -1;

	public PriorityQue(String pop_ratio) {
		build(pop_ratio);
	}

	/**
	 * Each ratio part adds one Que and that many slots naming it, so "1:2" gives two queues and
	 * slots [0,1,1].
	 */
	void build(String pop_ratio) {
		String[] arrs = Util.explode(pop_ratio, ":");
		mQueues = new Que[arrs.length];
			
		int sum = 0;
		int n = 0;
		for(int i = 0; i < mQueues.length; i++) {
			mQueues[i] = new Que<TYPE>();			
			sum += Util.atoi(arrs[i]);
		}
		
		mPopIDX = new int[sum];
		mNext = new Next(sum);
		
		int k = 0;
		for(int i = 0; i < mQueues.length; i++) {
			n = Util.atoi(arrs[i]);
			for(int j = 0; j < n; j++) {
				mPopIDX[k++] = i;
			}
		}
		mPopPosition = mNext.next();
	}
	
	/**
	 * Sets the same cap on every sub-queue; Que.push returns 0 once a queue holds that many items.
	 */
	public void setMax(int max) {
		for(int i = 0; i < mQueues.length; i++) {
			mQueues[i].setMax(max);
		}
	}
	
	/**
	 * Returns -1 for a priority outside the queue range, otherwise Que.push's 1 or 0.
	 */
	public int push(int priority, TYPE data) {
		
		if (priority < 0 || priority >= mQueues.length) return -1;
		setLastPushTime(System.currentTimeMillis());
		return mQueues[priority].push(data);
		
	}
	
	/**
	 * Tries the queue named by each slot in turn and advances the position after each attempt.
	 * Returns the first non-null item, or null when the position returns to where it started.
	 */
	public TYPE pop() {
		TYPE x = null;
		int start_idx = 0;
		
		synchronized(mQueues) {
			setLastPopTime(System.currentTimeMillis());
			 start_idx = mPopPosition;
			do {
				x = mQueues[mPopIDX[mPopPosition]].pop();
				mPopPosition = mNext.next();
				if (x != null) return x;
			}while(mPopPosition != start_idx);			
		}
		return null;
	}
	
	public String toString() {
		String s_res = "";
		s_res += "Priority Queue Infoamtion. Queue Count=[" + mQueues.length +"]" + 
				Util.getLineSeparator();

		for(int i = 0; i <mQueues.length; i++) {
			s_res += "Queue["+ i +"] "
					+ "data=[" + mQueues[i].size()+"] "
					+ "size=["+ mQueues[i].size()+"]"
					+Util.getLineSeparator();
		}
		return s_res;
	}
	public String getStatus() {
		String s_res = "";		
		String LF = Util.getLineSeparator();

		for(int i = 0; i <mQueues.length; i++) {
			s_res+= "PRIORITY QUEUE:"+i+":"+mQueues[i].size()+":"+mQueues[i].size()+LF;					
		}
		return s_res;
	}
	public int count() {
		int sum = 0;
		for(int i = 0; i <mQueues.length; i++) {
			sum += mQueues[i].size();
		}
		return sum;
	}
	public int count(int idx) {
		if (idx < 0 || idx >= mQueues.length) return -1;
		return mQueues[idx].size();
	}	
	public long getLastPopTime() {
		return lastPopTime;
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
	
	public static void main(String args[]) {
		// Sets up four queues, each capped at 1000 items below.
		PriorityQue<Hashtable<String,String>> fq = new PriorityQue<Hashtable<String,String>>("1:2:8:3");
		Hashtable<String,String> ht = new Hashtable<String,String>();
		String msg = "FDJSKLAFJDLSKAFJDKLSAJFKDLSAJFKLDSA"
				+ "JFKLDSAJFKLDSAJFKLDSAJFKLDSAㄹ어나밀dsjkalfㅇ나밀dsafdj"
				+ "ksalfjkdls;afㅇ넘마인멀안미러ㅏㅇ님;러ㅏㅇ님;ㄹㅇㄴㅁ";
		fq.setMax(1000);
		
		SpeedGun sg = new SpeedGun();
		sg.start();
		for(int i = 0; i < 100000;i++) {
			ht = new Hashtable<String,String>();
			ht.put("P", "" + (i%4));
			ht.put("I", "" + i);
			ht.put("FDJSALKFDS1", msg);
			ht.put("FDJSALKFDS2", msg);
			ht.put("FDJSALKFDS3", msg);
			ht.put("FDJSALKFDS4", msg);
			ht.put("FDJSALKFDS5", msg);
			ht.put("FDJSALKFDS6", msg);
			ht.put("FDJSALKFDS7", msg);
			ht.put("FDJSALKFDS8", msg);
			ht.put("FDJSALKFDS9", msg);
			ht.put("FDJSALKFDS10", msg);
			
			// Priorities cycle 0 to 3, so each queue is offered 25000 maps and keeps 1000, making
			// count() 4000. A full queue returns 0, not a negative, so the loop runs through every
			// i.
			int n = fq.push(i % 4, ht);
			if (n < 0) {
				Util.log("push fail.");
				break;
			}
		}
		sg.stop();		
		Util.log("push time=" + sg.getRunningTime());
		Util.log("total count=" + fq.count());
		
		sg.start();
		do {
			ht = fq.pop();			
		}while(ht != null);
		sg.stop();
		Util.log("pop time=" + sg.getRunningTime());
		
		Util.log(fq);
				
	}
}
