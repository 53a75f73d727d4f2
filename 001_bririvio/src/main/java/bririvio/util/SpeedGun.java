package bririvio.util;

/** Stopwatch in milliseconds. */
public class SpeedGun {

	long mStart = 0;
	long mStop = 0;

	public void start() {
		mStart = System.currentTimeMillis();
	}

	public void stop() {
		mStop = System.currentTimeMillis();
	}

	/** Time between the last start and stop, in milliseconds. */
	public long getRunningTime() {
		// Wall-clock time, so a clock change in between skews it. Without a stop after the last
		// start, the result is negative or stale.
		return mStop - mStart;
	}
}
