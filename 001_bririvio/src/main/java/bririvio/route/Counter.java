/*
 * Per-route quota for round-robin distribution: each next() call claims one slot until the count
 * reaches the limit, and rewind() starts a new round. The emergency flag is only stored and read
 * here.
 */
package bririvio.route;

public class Counter {
  String mID = "";
  int mCount = 0;
  int mLimit = 1;
  boolean mIsEmergency = false;

  public Counter(String id, int limit) {
    mID = id;
    Limit(limit);
  }

  public String toString() {
    return new StringBuilder().append("ID=[").append(mID).append("] LIMIT=[").append(mLimit).append("] COUNT=[").append(mCount).append("]").toString();
  }

  public void Limit(int limit)
  {
    // Negative limits are ignored, so the previous limit is kept.
    if (limit >= 0) {
      mLimit = limit;
    }
  }
  public void Emergency(boolean emergency) { mIsEmergency = emergency; } 
  public int Limit() { return mLimit; } 
  public boolean Emergency() { return mIsEmergency; }
  public String ID() { return mID; } 
  
  public void rewind() {
    mCount = 0;
  }

  public boolean next() {

    if (mLimit <= 0) {
      return false;
    }
    if (mCount >= mLimit) {
      return false;
    }

    mCount++;

    return true;
  }
}
