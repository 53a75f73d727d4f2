/*
 * Runs the MMSPlus service process. main reads either a config file or a home directory, reloads
 * ConfigInfo, adds a shutdown hook and starts the service on its own thread. start launches the
 * batch updaters when enabled and, when MMSPlus is in use, the per-session senders and receivers,
 * the collector and the carer. It then starts a watchdog and polls. A failing module outside a
 * watchdog restart ends the loop, and shutdown then stops every module and the watchdog.
 */
package priralio.mmsplus.main;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.util.StatexManager;
import priralio.mmsplus.module.MMSPlusFlint;
import priralio.mmsplus.module.MMSPlusWatchDogThread;

import bririvio.template.ShutdownHooker;
import bririvio.template.Statex;
import bririvio.util.Util;

/**
 * Entry point and supervisor for the MMSPlus service: starts the sessions' senders and receivers,
 * the collector and the carer, then polls their state every 3 seconds until the status leaves
 * 888000.
 */
public class MMSPlusMain extends Statex implements Runnable
{
	/**
	 * Passed to MMSPlusFlint, which hands it to each sender and receiver it creates.
	 */
	final int mModuleType = 5;

	public MMSPlusFlint mFlint = null;
	public StatexManager mStatexManager = null;
	public MMSPlusWatchDogThread mWatchDogThread = null;

	public MMSPlusMain(String process_id)
	{
		setName(process_id);
	}

	public void run() { start(); }

	public void start()
	{
		// 888000: running, 888002: shutting down, 888003: stopped
		setStatus(NORMAL);
		Log.getLogx("sys").info("MMSPlus Service=[{}] starts.", getName());

		mStatexManager = new StatexManager();
		mFlint = new MMSPlusFlint(mModuleType, mStatexManager);

		Log.getLogx("sys").info("application info is [{}]", ConfigInfo.APP_INFO);

		if (ConfigInfo.IS_MMSPLUS_DBUPDATE_BATCH)
		{
			mFlint.launchDlvUpdater();
			mFlint.launchRptUpdater();
		}

		if (ConfigInfo.IS_AGENT_USE_MMSPLUS)
		{
			// If the sender or receiver launch fails, start returns before the watchdog and the
			// poll loop begin.
			if (mFlint.launchSender() < 0) return;
			if (mFlint.launchReceiver() < 0) return;
			mFlint.launchCollector();
			mFlint.launchCarer();
		}

		mWatchDogThread = new MMSPlusWatchDogThread(mFlint);
		new Thread(mWatchDogThread).start();

		while (getStatus() == NORMAL)
		{
			Util.sleep(3000);

			// Modules the watchdog is relaunching are not checked, so a restart does not stop
			// the service.
			if (!mWatchDogThread.mIsReStarting && mStatexManager.checkStatex() < 0)
			{
				setStatus(REQUEST_STOP);
			}
		}

		shutdown();
		setStatus(STOP);
	}

	public void shutdown()
	{
		setStatus(REQUEST_STOP);
		Log.getLogx("sys").info("starting shutdown.......");
		mStatexManager.stopStatex();
		if (mWatchDogThread != null)
		{
			mWatchDogThread.setStatus(REQUEST_STOP);
		}

		// Gives the stopped modules 10 seconds to finish before start sets STOP.
		Util.sleep(10 * 1000);
		Log.getLogx("sys").info("mmsplus service is stop.");
	}

	public static void main(String[] args)
	{
		try
		{
			String config_file = Util.parseArguments(args).get("config");
			String home_dir = Util.parseArguments(args).get("home");
			String process_id = Util.parseArguments(args).get("process_id");

			// Either -config or -home is needed, and -process_id always; when both are given,
			// -home wins.
			if ((config_file == null && home_dir == null) || process_id == null)
			{
				Util.llog("Usage : java " + MMSPlusMain.class.getName() + " -config:config_file or -home:home_dir -process_id:pname");
				return;
			}
			if (home_dir != null)
			{
				ConfigInfo.setHomeDir(home_dir);
			}
			else
			{
				ConfigInfo.setFile(config_file);
			}
			if (!ConfigInfo.reload())
			{
				Util.llog("classpath must have client's configuration directory");
				System.exit(0);
			}

			MMSPlusMain main = new MMSPlusMain(process_id);
			Runtime.getRuntime().addShutdownHook(new ShutdownHooker(main, 20));
			// The service runs on its own thread, so main returns right after starting it.
			new Thread(main).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
