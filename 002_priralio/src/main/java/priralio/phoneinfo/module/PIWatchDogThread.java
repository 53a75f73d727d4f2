/*
 * Relaunches the PIFlint worker threads selected by the inherited mThreadType mask, after a
 * ten-second pause.
 */
package priralio.phoneinfo.module;

import priralio.common.log.Log;
import priralio.common.module.WatchDogThread;

import bririvio.util.Util;

public class PIWatchDogThread extends WatchDogThread {

	public PIWatchDogThread(PIFlint flint) {
		mFlint = flint;

		setName(getClass().getSimpleName());
		Log.getLogx("sys").info("{} starts.", getName());

		setStatus(NORMAL);
	}
	
	/**
	 * Bit 1 selects Carer, 2 Collector, 8 SRClient, 0x100 DlvUpdater and 0x200 RptUpdater. For
	 * example, a mask of 0x102 relaunches Collector and then DlvUpdater.
	 */
	public void startThread() {
		Util.sleep(10000);

		// mThreadType is a bit mask of the threads to restart
		if ((mThreadType & 1) != 0) {
			mFlint.launchCarer();
			Log.getLogx("sys").warn("Carer restart");
		}

		if ((mThreadType & 2) != 0) {
			mFlint.launchCollector();
			Log.getLogx("sys").warn("Collector restart");
		}

		// The -1 failure result of launchSRClient is ignored here, so the restart warning is
		// logged even when a sender fails to load.
		if ((mThreadType & 8) != 0) {
			((PIFlint) mFlint).launchSRClient();
			Log.getLogx("sys").warn("SRClient restart");
		}

		if ((mThreadType & 0x100) != 0) {
			mFlint.launchDlvUpdater();
			Log.getLogx("sys").warn("DlvUpdater restart");
		}

		if ((mThreadType & 0x200) != 0) {
			mFlint.launchRptUpdater();
			Log.getLogx("sys").warn("RptUpdater restart");
		}

	}
	
	
}
