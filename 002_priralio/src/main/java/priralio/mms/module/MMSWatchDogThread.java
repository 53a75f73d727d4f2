package priralio.mms.module;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.WatchDogThread;

import bririvio.util.Util;

/**
 * Watchdog for the MMS module; relaunches the threads flagged in mThreadType.
 */
public class MMSWatchDogThread extends WatchDogThread {

    /**
     * default constructor.
     */
    public MMSWatchDogThread(MMSFlint flint) {
        super();
        // Only an MMSFlint is accepted here, which makes the MMSFlint casts in startThread valid.
        mFlint = flint;

        // The batch flag for DB updates is taken once, at construction.
        mIsBatch = ConfigInfo.IS_MMS_DBUPDATE_BATCH;

        // thread name 설정.
        setName(this.getClass().getSimpleName());

        Log.getLogx("sys").info("{} starts.", getName());
        // 888000 is the status set at start; the carer uses 888001 when it fails.
        setStatus(NORMAL);
    }

    /**
     * Relaunches each thread whose bit is set in mThreadType.
     */
    @Override
    public void startThread() {
        // wait 10 seconds.
        Util.sleep(10 * 1000);

        // carer
        if ((mThreadType & 0x1) != 0) {
            // Each launch method registers a new instance; return codes from the launch calls are
            // ignored here.
            mFlint.launchCarer();
            Log.getLogx("sys").warn("Carer restart");
        }

        // collector
        if ((mThreadType & 0x2) != 0) {
            // Bits 0x1 through 0x8 cover the carer, collector, receiver and sender; 0x100 and
            // 0x200 cover the two updaters.
            mFlint.launchCollector();
            Log.getLogx("sys").warn("Collector restart");
        }

        // receiver
        if ((mThreadType & 0x4) != 0) {
            ((MMSFlint) mFlint).launchReceiver();
            Log.getLogx("sys").warn("Receiver restart");
        }

        // sender
        if ((mThreadType & 0x8) != 0) {
            ((MMSFlint) mFlint).launchSender();
            Log.getLogx("sys").warn("Sender restart");
        }

        // dlvupdater
        if ((mThreadType & 0x100) != 0) {
            mFlint.launchDlvUpdater();
            Log.getLogx("sys").warn("DlvUpdater restart");
        }

        // rptupdater
        if ((mThreadType & 0x200) != 0) {
            mFlint.launchRptUpdater();
            Log.getLogx("sys").warn("RptUpdater restart");
        }

        // MO OldGW
        if ((mThreadType & 0x10) != 0) {
            ((MMSFlint) mFlint).launchOldGW();
            Log.getLogx("sys").warn("OldGW restart");
        }

        // MO que reducer:
        if ((mThreadType & 0x40) != 0) {
            ((MMSFlint) mFlint).launchQueReducer();
            Log.getLogx("sys").warn("Reducer restart");
        }

        // MO listener
        if ((mThreadType & 0x20) != 0) {
            ((MMSFlint) mFlint).launchListener();
            Log.getLogx("sys").warn("Listener restart");
        }
    } // end of startThread.

} // end of MMSWatchDogThread.
