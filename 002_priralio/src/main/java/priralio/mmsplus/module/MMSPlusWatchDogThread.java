/*
 * Restarts failed worker components of the MMS module: after a fixed pause, startThread reads the
 * inherited mThreadType bit mask and, through the stored flint, relaunches each component whose
 * bit is set, logging a warning for each relaunch.
 */
package priralio.mmsplus.module;

import priralio.common.log.Log;
import priralio.common.module.WatchDogThread;

import bririvio.util.Util;

public class MMSPlusWatchDogThread extends WatchDogThread
{
    public MMSPlusWatchDogThread(MMSPlusFlint flint) 
    {
        mFlint = flint;
        setName(this.getClass().getSimpleName());
        Log.getLogx("sys").info("{} starts.", getName());
        setStatus(NORMAL);
    }
    
    @Override
    public void startThread()
    {
        Util.sleep(10000);

        // Each bit is tested on its own, so a mask of 0x102 relaunches Collector and then
        // DlvUpdater in the same call, while unset bits are skipped.
        if( (mThreadType & 1) != 0)
        {
        	mFlint.launchCarer();
        	Log.getLogx("sys").warn("Carer restart");
        }
          
        if( (mThreadType & 2) != 0)
        {
        	mFlint.launchCollector();
        	Log.getLogx("sys").warn("Collector restart");
        }

        if( (mThreadType & 4) != 0)
        {
        	((MMSPlusFlint)mFlint).launchReceiver();
        	Log.getLogx("sys").warn("Receiver restart");

        }
          
        if( (mThreadType & 8) != 0)
        {
        	((MMSPlusFlint)mFlint).launchSender();
        	Log.getLogx("sys").warn("Sender restart");
        }
        
        if( (mThreadType & 0x100) != 0)
        {
        	mFlint.launchDlvUpdater();
        	Log.getLogx("sys").warn("DlvUpdater restart");
        }
        
        if( (mThreadType & 0x200) != 0)
        {
        	mFlint.launchRptUpdater();
        	Log.getLogx("sys").warn("RptUpdater restart");
        }
      
    }
}
