package bririvio.util;

/**
*
*	순차적으로 번호를 부여하거나 사용하는 용도로 사용된다. 
*/
public class Next {
	int mNum = -1;
	int mMax ;
	int mMin ;
	Object mSync;

	/**
	 * 
	 * default start = -1;
	 * @param max Element 최대 수 : (마지막 Element 번호 + 1 값이다)
	 */
	public Next(int max) {
		mNum = -1;
		mMax = max;
		mMin = 0;
		mSync = new Object();
	}
	/**
	 * 
	 * @param max
	 * @param min
	 */
	public Next(int max, int min) {
		mNum = -1;
		mMax = max;
		mMin = min;
		mSync = new Object();
	}
	public int max() {
		return mMax;
	}
	public int min() {
		return mMin;
	}
	public int num() {
		return mNum;
	}

	/**
	 * @param max
	 * @param min
	 * @param start_num
	 */
	public Next(int max, int min, int start_num) {
		mNum = start_num;
		mMax = max;
		mMin = min;
		mSync = new Object();
	}

	/**
	 * Wraps within [mMin, mMax): with max 10 and min 3 the sequence runs 3 to 9 and then jumps
	 * back to 3, because 0, 1 and 2 are raised to mMin.
	 */
	public int next() {
		synchronized (mSync) {
			mNum = (mNum + 1) % mMax;
			if (mNum < mMin) {
				mNum = mMin;
			}
			return mNum;
		}
	}
	/**
	 * Neither uses nor changes mNum and ignores mMin, so next(9) with max 10 returns 0 even when
	 * min is 3.
	 */
	public int next(int n) {
		return (n+1) % mMax;
	}
	
	public static void main(String[] args) {
		Next next = new Next(10);

		for (int i = 0 ; i < 20; i++) {
			Util.log("next "+next.next());
		}		
	}
}
