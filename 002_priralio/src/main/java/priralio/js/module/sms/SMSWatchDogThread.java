/*
 * Relaunches SMS flint components after a 10-second delay, choosing which ones from the bits set
 * in mThreadType.
 */
package priralio.js.module.sms;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.WatchDogThread;

import bririvio.util.Util;

public class SMSWatchDogThread extends WatchDogThread
{

    public SMSWatchDogThread(SMSFlint flint)
    {

        mFlint = flint;

        // Batch mode follows the SMS database batch update setting.
        mIsBatch = ConfigInfo.IS_SMS_DBUPDATE_BATCH;

        setName(getClass().getSimpleName());

        Log.getLogx("sys").info("{} starts.", new Object[]
                                {getName()});

        setStatus(NORMAL);
    }

    @Override
    public void startThread()
    {
        Util.sleep(10000);

        // Each bit is tested on its own, so one call can relaunch several components; for example,
        // mThreadType 0x9 relaunches the carer and the sender. Bits 0x10 to 0x80 trigger nothing
        // here.
        if ((mThreadType & 0x1) != 0)
        {
            mFlint.launchCarer();

            Log.getLogx("sys").warn("Carer restart", new Object[]
                                    {});
        }

        if ((mThreadType & 0x2) != 0)
        {
            mFlint.launchCollector();

            Log.getLogx("sys").warn("Collector restart", new Object[]
                                    {});
        }

        // launchReceiver and launchSender exist only on SMSFlint, hence the cast. The constructor
        // always stores an SMSFlint in mFlint.
        if ((mThreadType & 0x4) != 0)
        {
            ((SMSFlint) mFlint).launchReceiver();

            Log.getLogx("sys").warn("Receiver restart", new Object[]
                                    {});
        }

        if ((mThreadType & 0x8) != 0)
        {
            ((SMSFlint) mFlint).launchSender();

            Log.getLogx("sys").warn("Sender restart", new Object[]
                                    {});
        }

        if ((mThreadType & 0x100) != 0)
        {
            mFlint.launchDlvUpdater();

            Log.getLogx("sys").warn("DlvUpdater restart", new Object[]
                                    {});
        }

        if ((mThreadType & 0x200) != 0)
        {
            mFlint.launchRptUpdater();

            Log.getLogx("sys").warn("RptUpdater restart", new Object[]
                                    {});
        }
    }
}
