/*
 * Starts the phone info service. main reads -config or -home plus -process_id, loads the
 * configuration, registers a shutdown hook and runs a PIMain on its own thread. start() builds the
 * shared StatexManager and PIFlint, launches the configured worker threads and starts the
 * watchdog. It then polls every three seconds until the status leaves NORMAL, and finally calls
 * shutdown() and marks itself STOP.
 */
package priralio.phoneinfo.main;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.util.StatexManager;
import priralio.phoneinfo.module.PIFlint;
import priralio.phoneinfo.module.PIWatchDogThread;

import bririvio.template.ShutdownHooker;
import bririvio.template.Statex;
import bririvio.util.Util;

public class PIMain extends Statex implements Runnable {
	/**
	 * Passed to PIFlint, and through it to each sender that launchSRClient builds by reflection.
	 */
	final int mModuleType = 2;

	public PIFlint mFlint;
	public StatexManager mStatexManager = null;
	public PIWatchDogThread mWatchDogThread = null;

	public PIMain(String process_id) {
		mFlint = null;
		mStatexManager = null;
		mWatchDogThread = null;

		setName(process_id);
	}

	public void run() {
		start();
	}

	/**
	 * Runs only after main has reloaded ConfigInfo, because each launch decision below reads
	 * ConfigInfo flags.
	 */
	public void start() {
		setStatus(NORMAL);

		Log.getLogx("sys").info("Phone Info Service=[{}] starts.", getName());

		mStatexManager = new StatexManager();
		/* Create a new PIFlint Object ( for phoneinfo )! */
		mFlint = new PIFlint(mModuleType, mStatexManager);

		Log.getLogx("sys").info("application info is [{}]",
				priralio.common.conf.ConfigInfo.APP_INFO);
		
		// When IS_AGENT_USE_PI is false, no worker is launched here, but the watchdog still starts
		// and the polling loop still runs.
		if (ConfigInfo.IS_AGENT_USE_PI) {
			// A negative result from launchSRClient stops startup before the watchdog is created;
			// shutdown() stops the clients already launched.
			if (mFlint.launchSRClient() < 0) {
				shutdown();
				setStatus(STOP);
				return;
			}

			// The two updaters are launched only in batch DB-update mode, after the senders and
			// before the collector and carer.
			if (ConfigInfo.IS_PI_DBUPDATE_BATCH) {
				mFlint.launchDlvUpdater();
				mFlint.launchRptUpdater();
			}

			mFlint.launchCollector();
			mFlint.launchCarer();
		}

		mWatchDogThread = new PIWatchDogThread(mFlint);
		new Thread(mWatchDogThread).start();

		// keep running until the status changes or a managed thread fails
		while (getStatus() == NORMAL) {
			Util.sleep(3000);

			// checkStatex is skipped while the watchdog's mIsReStarting flag is set. Otherwise a
			// negative result sets REQUEST_STOP, which ends the loop within about three seconds.
			if (!mWatchDogThread.mIsReStarting
					&& mStatexManager.checkStatex() < 0)
				setStatus(REQUEST_STOP);
		}

		shutdown();

		setStatus(STOP);
	}

	public void shutdown() {
		setStatus(REQUEST_STOP);

		Log.getLogx("sys").info("starting shutdown.......");

		// stopStatex runs before the watchdog is signalled. The 10-second sleep that follows
		// delays the final log line and the caller's STOP status.
		mStatexManager.stopStatex();
		if (mWatchDogThread != null)
			mWatchDogThread.setStatus(REQUEST_STOP);

		Util.sleep(10000);
		Log.getLogx("sys").info("pi service is stop.");
	}

	public static void main(String[] args) {
		try {
			String config_file = Util.parseArguments(args).get(
					"config");
			String home_dir = Util.parseArguments(args).get("home");
			String process_id = Util.parseArguments(args).get(
					"process_id");

			// Either source alone is enough, but process_id is always required. If both sources
			// are given, the home directory is used.
			if ((config_file == null && home_dir == null)
					|| process_id == null) {
				Util.llog("Usage : java "
						+ PIMain.class.getName()
						+ " -config:config_file or -home:home_dir -process_id:pname");
				return;
			}

			// Set the configuration source: home directory or config file
			if (home_dir != null)
				ConfigInfo.setHomeDir(home_dir);
			else
				ConfigInfo.setFile(config_file);

			// A failed reload ends the JVM with exit status 0.
			if (!priralio.common.conf.ConfigInfo.reload()) {
				Util.llog("classpath must have client's configuration directory");
				System.exit(0);
			}

			// Create a main object with the process_id
			PIMain main = new PIMain(process_id);

			// Add ShutdownHooker Object to Runtime object
			Runtime.getRuntime().addShutdownHook(
					new ShutdownHooker(main, 20));
			// main returns right after this. The service lives on this thread, and the shutdown
			// hook holds the same PIMain object.
			new Thread(main).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
