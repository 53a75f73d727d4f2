/*
 * Restarts the worker threads of a UrlPlusFlint that the bits of mThreadType select, after a fixed
 * ten-second pause. Each bit maps to one launcher: 1 carer, 2 collector, 4 receiver, 8 sender,
 * 0x100 delivery updater, 0x200 report updater. A value of 9 relaunches the carer and the sender.
 */
package priralio.urlplus.module;

import priralio.common.log.Log;
import priralio.common.module.WatchDogThread;

import bririvio.util.Util;

public class UrlPlusWatchDogThread extends WatchDogThread
{
	/**
	 * Stores the flint in the inherited mFlint; launchReceiver and launchSender need the cast back
	 * to UrlPlusFlint.
	 */
	public UrlPlusWatchDogThread(UrlPlusFlint flint)
	{
		mFlint = flint;
		setName(getClass().getSimpleName());
		
		Log.getLogx("sys").info("{} starts.", getName());
		setStatus(NORMAL);
	}

	@Override
	public void startThread()
	{
		Util.sleep(10000);
		if((mThreadType & 1) != 0)
		{
			mFlint.launchCarer();
			Log.getLogx("sys").warn("Carer restart");
		}
		
		if((mThreadType & 2) != 0)
		{
			mFlint.launchCollector();
			Log.getLogx("sys").warn("Collector restart");
		}
		
		if((mThreadType & 4) != 0)
		{
			((UrlPlusFlint)mFlint).launchReceiver();
			Log.getLogx("sys").warn("Receiver restart");
		}
		
		if((mThreadType & 8) != 0)
		{
			((UrlPlusFlint)mFlint).launchSender();
			Log.getLogx("sys").warn("Sender restart");
		}
		
		if((mThreadType & 0x100) != 0)
		{
			mFlint.launchDlvUpdater();
			Log.getLogx("sys").warn("DlvUpdater restart");
		}
		
		if((mThreadType & 0x200) != 0)
		{
			mFlint.launchRptUpdater();
			Log.getLogx("sys").warn("RptUpdater restart");
		}
	}
}
