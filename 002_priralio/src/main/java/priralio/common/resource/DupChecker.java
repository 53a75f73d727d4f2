/*
 * Remembers keys with their registration time and reports a key as a duplicate while it is younger
 * than the keep window. Times are stored as 14-character strings from Timex and converted back to
 * milliseconds on each check. pruner removes expired entries at most once per window.
 */
package priralio.common.resource;

import java.util.Enumeration;
import java.util.Hashtable;

import priralio.common.log.Log;

import bririvio.util.Timex;
import bririvio.util.Util;

public class DupChecker {
    
  long mKeepTime = 0;
  Hashtable<String, String> mHt = new Hashtable<String, String>();
  
  long mLastRunTime = 0;
  
  public DupChecker(int keep_seconds) {
      
      mKeepTime = keep_seconds * 1000;
  }
  
  public boolean containsKey(String key) {
    
    String time14 = mHt.get(key);
    
    if (time14 == null) {
        
        return false;
    }
    
    // With a 5-second window, a key registered 3 s ago is a duplicate and one registered 6 s ago
    // is not, even if pruner has not yet removed it.
    if ((System.currentTimeMillis() - Timex.toMillis14(time14)) < mKeepTime) {
        
        return true;
    }
    return false;
  }
  
  public void reg(String key) {
      
    // A zero or negative window disables registration, so containsKey then always returns false.
    if (mKeepTime <= 0) {
        
      return;
    }
    mHt.put(key, Timex.toFormat14());
  }
  
  public int pruner() {
      
    Enumeration<String> keys = null;
    String      time = null;
    String      key = null;
    long        reg_time = 0;
    
    int remove_cnt = 0;
    
    // Skips the scan and returns 0 until a full window has passed since the last completed scan;
    // returns -1 if a stored time cannot be converted.
    if ((System.currentTimeMillis() - mLastRunTime) < mKeepTime) {
        return 0;
    }
    
    try {
      
      keys = mHt.keys();
      
      while (keys.hasMoreElements()) {
          
        key = keys.nextElement();

        time = mHt.get(key);

        reg_time = Timex.toMillis14(time);

        if ((System.currentTimeMillis() - reg_time) > mKeepTime) {
            
          mHt.remove(key);
          remove_cnt++;
        }
      }
      
      mLastRunTime = System.currentTimeMillis();
      
      return remove_cnt;
    } catch (Exception e) {
      
      Log.getLogx("sys").error("[CR-4100]pruner has err=[{}]", new Object[]{e.getMessage()});
      return -1;
    }
  }

  public String getMessage(int n) {
      StringBuffer sb = new StringBuffer();
      for (int i=0; i<100; i++) {
          sb.append("abcdefghijk"+n);
      }
      return sb.toString();
  }
  
  public static void main(String[] args) {

    DupChecker checker = new DupChecker(5);
    int cnt=0;
    
    while(cnt++<2) {
      
      String key = "";
      Util.llog(checker.containsKey(key));
      
      checker.reg(key);
      
      Util.llog(checker.containsKey(key));
    }
  }
}
