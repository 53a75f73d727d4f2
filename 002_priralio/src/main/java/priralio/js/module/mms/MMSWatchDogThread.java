/*
 * Relaunches MMS workers through the MMSFlint given at construction. startThread waits 10 seconds,
 * then relaunches each worker whose bit is set in mThreadType: 1 carer, 2 collector, 4 receiver, 8
 * sender, 0x100 DlvUpdater, 0x200 RptUpdater. For example, 0x105 relaunches the carer, the
 * receivers and the DlvUpdater.
 */
package priralio.js.module.mms;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.WatchDogThread;

import bririvio.util.Util;

public class MMSWatchDogThread extends WatchDogThread {

	public MMSWatchDogThread(MMSFlint flint) {
		mFlint = flint;

		mIsBatch = ConfigInfo.IS_MMS_DBUPDATE_BATCH;

		setName(this.getClass().getSimpleName());

		Log.getLogx("sys").info("{} starts.", getName());

		setStatus(NORMAL);
	}

	public void startThread() {
		Util.sleep(10000);

		if ((mThreadType & 1) != 0) {
			mFlint.launchCarer();
			Log.getLogx("sys").warn("Carer restart");
		}

		if ((mThreadType & 2) != 0) {
			mFlint.launchCollector();
			Log.getLogx("sys").warn("Collector restart");
		}

		if ((mThreadType & 4) != 0) {
			((MMSFlint) mFlint).launchReceiver();
			Log.getLogx("sys").warn("Receiver restart");
		}

		if ((mThreadType & 8) != 0) {
			((MMSFlint) mFlint).launchSender();
			Log.getLogx("sys").warn("Sender restart");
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
