/*
 * Supervises the worker loops registered in the module's StatexManager and restarts them when they
 * stop advancing. In its own Statex loop, doNormal sleeps for a minute and then calls
 * setBlockedStatex, which compares each worker's last loop time with the hang threshold. If any
 * worker was recorded as hung, doNormal switches the status to ABNORMAL. doAbnormal then stops the
 * recorded workers, widening a sender or receiver hit to every sender or receiver, calls the
 * subclass's startThread, and sets NORMAL again. mThreadType and mArrBlockList carry the findings
 * between the two steps and are reset only after startThread returns.
 */
package priralio.common.module;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.util.StatexManager;

import bririvio.template.Statex;
import bririvio.util.Util;

public abstract class WatchDogThread extends Statex {

  /**
   * Single-bit flags for each worker kind are OR-ed into mThreadType, and the later constants are
   * unions of them; for example, T_SRCLIENT is T_RECEIVER|T_SENDER (4+8=12) and T_SMS_NORMAL is
   * the four lowest bits (1+2+4+8=15).
   */
  protected final int T_NONE 	            = 0b00000000000000000;
  protected final int T_CARER               = 0b00000000000000001;
  protected final int T_COLLECTOR           = 0b00000000000000010;
  protected final int T_RECEIVER            = 0b00000000000000100;
  protected final int T_SENDER              = 0b00000000000001000;
  protected final int T_SRCLIENT            = 0b00000000000001100;
  protected final int T_MMS_OLDGW           = 0b00000000000010000;
  protected final int T_MMSMO_LISTENER      = 0b00000000000100000;
  protected final int T_MMSMO_REDUCER       = 0b00000000001000000;

  protected final int T_DLVUPDATER          = 0b00000000100000000;
  protected final int T_RPTUPDATER          = 0b00000001000000000;

  protected final int T_SMS_NORMAL          = 0b00000000000001111; //15
  protected final int T_MMS_NORMAL          = 0b00000000000011111; //31

  protected final int T_MMS_MO              = 0b00000000001100000; //96
  protected final int T_BATCH               = 0b00000001100000000; //768

  protected final int T_SMS_ALL             = 0b00000001100001111; //783
  protected final int T_MMS_ALL             = 0b00000001101111111; //895
  protected final int T_ALL                 = 0b01111111111111111; //65535

  protected final int mPeriodTime           = 1000 * 60;
  protected final int mWaitingTime          = 1000 * 10;
  /**
   * Idle time in ms, measured from a worker's last loop time, after which the worker counts as
   * hung.
   */
  protected final int mHangDetectTime       = ConfigInfo.HANG_DETECT_TIME;

	protected Flint mFlint;
	/**
	 * Bit set of the hung worker kinds found since the last restart; a hung sender plus a hung
	 * collector give 8|2 = 10.
	 */
	public int mThreadType = T_NONE;

  /**
   * Keys of hung workers waiting to be stopped in doAbnormal; the list is emptied only at the end
   * of doAbnormal.
   */
  private ArrayList<String> mArrBlockList = new ArrayList<String>();

  public boolean mIsBatch = false;
  public boolean mIsReStarting = false;

  public abstract void startThread();

  public void run() { startStatex(); }

  public void setBlockedStatex() {
      
    Hashtable<String, Statex> ht_Statex = mFlint.mStatexManager.getStatex();
    Enumeration<String> keys = ht_Statex.keys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      Statex statex = ht_Statex.get(key);

      if (statex == null) {
          continue;
      }

      // With a threshold of 300000 ms, a worker whose last loop was 400000 ms ago is treated as
      // hung, while one at 200000 ms is only logged at debug level.
      long check_time = System.currentTimeMillis() - statex.getLastLoopTime();

      if (check_time > mHangDetectTime) {
          // The prefix match groups every sender or receiver session under one flag; the
          // old-gateway receiver is the receiver key that gets its own bit.
          if (key.startsWith(StatexManager.SENDER)) {
              mThreadType |= T_SENDER;
          } else if (key.startsWith(StatexManager.RECEIVER)) {
              if (key.equals(StatexManager.RECEIVER_OLDGW)) {
                  mThreadType |= T_MMS_OLDGW;
              } else {
                  mThreadType |= T_RECEIVER;
              }
          } else if (key.equals(StatexManager.CARER)) {
              mThreadType |= T_CARER;
          } else if (key.equals(StatexManager.COLLECTOR)) {
              mThreadType |= T_COLLECTOR;
          } else if (key.equals(StatexManager.DLVUPDATER)) {
              mThreadType |= T_DLVUPDATER;
          } else if (key.equals(StatexManager.RPTUPDATER)) {
              mThreadType |= T_RPTUPDATER;
          }

          // Hung MMS MO listener and queue-reducer workers are kept off the stop list, so they
          // alone never make doNormal switch to ABNORMAL.
          if (!key.equals(StatexManager.MMSMO_LISTENER) && !key.startsWith(StatexManager.MMSMO_QUE_REDUCER)) {
              mArrBlockList.add(key);
          }
      } else {
          Log.getLogx("sys").debug("[{}-{}] checking block T=[{}]", new Object[]{mFlint.mModuleName.toUpperCase(), key, check_time+""});
      }
    }
  }


  /**
   * Asks the named worker to stop by setting REQUEST_STOP and removes it from the manager at once,
   * without waiting for it to exit; an unknown key does nothing.
   */
  public void clearStatex(String key) {

    Hashtable<String, Statex> ht_statex = mFlint.mStatexManager.getStatex();
    Statex statex = ht_statex.get(key);

    if (statex != null) {

      statex.setStatus(REQUEST_STOP);
      Log.getLogx("sys").warn("[{}-{}] request stop", new Object[]{mFlint.mModuleName.toUpperCase(), key});
      mFlint.mStatexManager.remove(key);
    }
  }


  private void clearAllStatex() {

    Hashtable<String, Statex> ht_statex = mFlint.mStatexManager.getStatex();

    Enumeration<String> keys = ht_statex.keys();
    while (keys.hasMoreElements())
      clearStatex(keys.nextElement());
  }


  public void doAbnormal() {

    /*
     * 쓰레드가 막혔을 때 해당 쓰레드를 재시작함
     * 현재는 모든 sender, receiver가 재시작됨
     * (어떤 sender, receiver가 막혔는지 까지 캐치하지 못함)
     */
    mIsReStarting = true;

    // These flags make the first hung sender or receiver stop its whole group, and then skip later
    // keys of the same kind.
    boolean is_clear_sender = false;
    boolean is_clear_receiver = false;

    for (int i = 0; i < mArrBlockList.size(); i++) {

      String key = mArrBlockList.get(i);

      if (key.startsWith(StatexManager.SENDER)) {

        if (!is_clear_sender) {
          Hashtable<String, Sender> ht_senders = (Hashtable)mFlint.mStatexManager.getStatexs(StatexManager.SENDER);

          Enumeration<String> keys = ht_senders.keys();
          while (keys.hasMoreElements()) {
            String session = keys.nextElement();
            clearStatex(session);
          }
          is_clear_sender = true;
        }

      } else if (key.startsWith(StatexManager.RECEIVER)) {

        if (!is_clear_receiver) {
          Hashtable<String, Receiver> ht_receivers = (Hashtable)mFlint.mStatexManager.getStatexs(StatexManager.RECEIVER);

          Enumeration<String> keys = ht_receivers.keys();
          while (keys.hasMoreElements()) {
            String session = keys.nextElement();
            clearStatex(session);
          }
          is_clear_receiver = true;
        }

      } else {
        clearStatex(key);
      }
    }

    //Thread restart
    startThread();

    // Flags and list are reset only after startThread, so the subclass can still read mThreadType
    // and mArrBlockList while it restarts workers.
    mIsReStarting = false;
    mThreadType = T_NONE;
    mArrBlockList.clear();
    Log.getLogx("sys").info("watchdog thread restart complete");
    setStatus(NORMAL);
  }

  public void doNormal() {
    Util.sleep(mPeriodTime);
    setBlockedStatex();
    if (mArrBlockList.size() > 0) {
      Log.getLogx("sys").info("detect block thread. wathchdog thread try to restart");
      setStatus(ABNORMAL);
    }
  }

  /**
   * On a stop request, every registered worker is asked to stop and is removed, not just the hung
   * ones.
   */
  public void doRequestStop() { clearAllStatex(); }
  
}
