/*
 * Base for a worker whose run loop calls a hook chosen by a status code, pass after pass, until
 * the status is STOP. Other threads steer it through setStatus: REQUEST_STOP calls doRequestStop
 * and then moves to STOP, which ends the loop, and REQUEST_SLEEP calls doRequestSleep and then
 * rests in SLEEP. setLookUpState lets it follow another Statex. Subclasses supply the behaviour by
 * overriding the empty do methods.
 */
package bririvio.template;

import bririvio.util.Timex;
import bririvio.util.Util;

public abstract class Statex extends InnerMsg implements Runnable {
	/**
	 * Starts in SLEEP, so the loop only sleeps and calls doSleep until a caller sets another
	 * status. It is volatile so the loop sees changes made by other threads.
	 */
	private volatile int status = SLEEP;
	private int sleep_time = 1000;
	private long mLastLoopTime = 0L;
	String name;
	
	public void run(){
		startStatex();
	}

	public static final int NORMAL=888000;
	public static final int ABNORMAL=888001;
	public static final int REQUEST_STOP=888002;
	public static final int STOP=888003;
	public static final int REQUEST_SLEEP=888004;
	public static final int SLEEP=888005;
	public static final int PREPARATION=888006;

	Statex mLookUpStateInstance = null;
	int mLookUpState = NORMAL;
	int mLookUpNextState = REQUEST_STOP;

	public void setLookUpState(Statex state, int look_state, int next_state) {
		mLookUpStateInstance = state;
		mLookUpState = look_state;
		mLookUpNextState = next_state;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLastLoopTime() {
		return mLastLoopTime;
	}

	public String getLastLoopTimeString() {
		return Timex.toFormat14(mLastLoopTime);
	}

	public void setSleepMillis(int sleepMillis) {
		this.sleep_time = sleepMillis;
	}

	public void startStatex() {
		boolean is_run=true;
		while(is_run) {
			try{
				if (mLookUpStateInstance != null){
					// For example, when watching for NORMAL with next state REQUEST_STOP, this
					// worker is asked to stop once the watched instance leaves NORMAL. Exceptions
					// in this check are ignored.
					if (mLookUpStateInstance.getStatus() != mLookUpState){
						setStatus(mLookUpNextState);
					}
				}
			}catch(Exception e2){}

			switch(getStatus()) {
			// NORMAL has no sleep, so doNormal runs back to back and must pace itself.
			case NORMAL: 
				doNormal();
				break;
			case ABNORMAL: 
				doAbnormal();
				break;
			case REQUEST_STOP:
				doRequestStop();
				setStatus(STOP);
				break;
			case STOP: 
				is_run=false;
				break;
			case REQUEST_SLEEP:
				doRequestSleep();
				setStatus(SLEEP);
				break;
			case SLEEP: 
				Util.sleep(sleep_time);
				doSleep();
				break;
			case PREPARATION: 
				doPreparation();
				break;
			default: 
				setStatus(ABNORMAL);
				Util.log(Util.getMethodName(this)+": invalid status=["+status+"]");
				break;
			}

			mLastLoopTime=System.currentTimeMillis();
		}
	}

	public void doNormal() {}
	public void doAbnormal() {}
	public void doRequestSleep() {}
	public void doSleep() {}
	public void doPreparation() {}
	public void doRequestStop() {}

	/**
	 * STOP is final and REQUEST_STOP only gives way to STOP, so a stop request cannot be undone.
	 * synchronized keeps this check and the write together.
	 */
	public synchronized void setStatus(int newStatus) {
		if (status == STOP) return;
		if (status == REQUEST_STOP && newStatus != STOP) return;
		this.status=newStatus;
	}

	static public String toString(int status) {
		switch(status) {
		case NORMAL: 			return "NORMAL";
		case ABNORMAL: 			return "ABNORMAL";
		case REQUEST_STOP: 	return "REQUEST_STOP";
		case STOP: 			return "STOP";
		case REQUEST_SLEEP: 	return "REQUEST_SLEEP";
		case SLEEP: 			return "SLEEP";
		case PREPARATION: 		return "PREPARATION";
		default: 				return "UNKNOWN";
		}
	}

	public String getStatusString() {
		return toString(status);
	}

	public int getStatus() {
		return this.status;
	}

	public String getCurrentInfo() {
		return "";
	}

}
