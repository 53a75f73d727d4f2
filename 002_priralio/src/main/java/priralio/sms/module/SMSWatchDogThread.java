/*
 * Relaunches SMS modules through the SMSFlint it is given. The constructor copies the batch-update
 * flag, names the thread and sets NORMAL. startThread waits 10 seconds, then relaunches each
 * module whose bit is set in mThreadType and logs a warning for each.
 */
package priralio.sms.module;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.WatchDogThread;

import bririvio.util.Util;

public class SMSWatchDogThread extends WatchDogThread 
{
	
    public SMSWatchDogThread(SMSFlint flint)
    {
        mFlint         = flint;
        // Read once here, so later changes to the configuration flag are not seen.
        mIsBatch       = ConfigInfo.IS_SMS_DBUPDATE_BATCH;
        setName(this.getClass().getSimpleName());

        Log.getLogx("sys").info("{} starts.", new Object[]{getName()});
        setStatus(NORMAL);
    }
    
    // mThreadType bits: 0x1 carer, 0x2 collector, 0x4 receiver, 0x8 sender, 0x100 dlv updater, 0x200 rpt updater
    public void startThread()
    {
        Util.sleep(10 * 1000);
        if ((mThreadType & 0x1) != 0) {
            mFlint.launchCarer();
            Log.getLogx("sys").warn("Carer restart", new Object[0]);
        }
        if ((mThreadType & 0x2) != 0) {
            mFlint.launchCollector();
            Log.getLogx("sys").warn("Collector restart", new Object[0]);
        }
        // The receiver and sender launchers exist only on SMSFlint, hence the casts; their -1
        // results are ignored here.
        if ((mThreadType & 0x4) != 0) {
            ((SMSFlint) mFlint).launchReceiver();
            Log.getLogx("sys").warn("Receiver restart", new Object[0]);
        }
        if ((mThreadType & 0x8) != 0) {
            ((SMSFlint) mFlint).launchSender() ;
            Log.getLogx("sys").warn("Sender restart", new Object[0]);
        }
        if ((mThreadType & 0x100) != 0) {
            mFlint.launchDlvUpdater();
            Log.getLogx("sys").warn("DlvUpdater restart", new Object[0]);
        }
        if ((mThreadType & 0x200) != 0) {
            mFlint.launchRptUpdater();
            Log.getLogx("sys").warn("RptUpdater restart", new Object[0]);
        }
    }
    
}
