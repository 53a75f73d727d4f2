/*
 * Runs the URL Plus service process. main reads the command-line arguments, loads the
 * configuration and starts a UrlPlusMain thread. Its start launches the enabled modules through a
 * UrlPlusFlint, which registers them in a StatexManager, then starts a watchdog thread and an
 * optional statistics caller beside them. The loop then checks the manager every 3 seconds; when a
 * module fails outside a watchdog restart, it requests a stop and calls shutdown, which stops the
 * registered modules and both side threads.
 */
package priralio.urlplus.main;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.StatUrlCaller;
import priralio.common.util.StatexManager;
import priralio.urlplus.module.UrlPlusFlint;
import priralio.urlplus.module.UrlPlusWatchDogThread;

import bririvio.template.ShutdownHooker;
import bririvio.template.Statex;
import bririvio.util.Util;

/**
 * Entry point and supervisor for the URL Plus service: starts the configured modules, then polls
 * their state every 3 seconds until the status leaves 888000.
 */
public class UrlPlusMain extends Statex implements Runnable
{
	/**
	 * Module type handed to UrlPlusFlint, which passes it on to each sender and receiver it
	 * creates.
	 */
	final int mModuleType = 4;

	public UrlPlusFlint mFlint = null;
	public StatexManager mStatexManager = null;
	public UrlPlusWatchDogThread mWatchDogThread = null;
	public StatUrlCaller mStatUrlCaller = null;

	public UrlPlusMain(String process_id)
	{
		setName(process_id);
	}

	public void run() { start(); }

	public void start()
	{
		setStatus(NORMAL);
		Log.getLogx("sys").info("URL Plus Service=[{}] starts.", getName());

		mStatexManager = new StatexManager();
		mFlint = new UrlPlusFlint(mModuleType, mStatexManager);

		Log.getLogx("sys").info("application info is [{}]", ConfigInfo.APP_INFO);

		if (ConfigInfo.IS_URLPLUS_DBUPDATE_BATCH)
		{
			mFlint.launchDlvUpdater();
			mFlint.launchRptUpdater();
		}

		if (ConfigInfo.IS_AGENT_USE_URLPLUS)
		{
			// A negative launch result returns from start before the watchdog and the loop begin,
			// so the status stays NORMAL and shutdown is not called.
			if (mFlint.launchSender() < 0) return;
			if (mFlint.launchReceiver() < 0) return;
			mFlint.launchCollector();
			mFlint.launchCarer();
		}

		// The statistics trigger runs beside the modules, outside the manager: it stops by itself
		// when no URL is set, which must not stop the service.
		if (ConfigInfo.IS_URLPLUS_USE_STATS)
		{
			mStatUrlCaller = new StatUrlCaller(ConfigInfo.URLPLUS_STATS_URL, ConfigInfo.URLPLUS_STATS_INTERVAL);
			new Thread(mStatUrlCaller).start();
		}

		mWatchDogThread = new UrlPlusWatchDogThread(mFlint);
		new Thread(mWatchDogThread).start();

		while (getStatus() == NORMAL)
		{
			Util.sleep(3000);

			// The check is skipped while the watchdog is restarting a module, so a module that is
			// only briefly down does not stop the whole service.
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
		if (mStatUrlCaller != null)
		{
			mStatUrlCaller.setStatus(REQUEST_STOP);
		}

		// The fixed 10-second wait gives the stopping threads time to finish; start sets STOP only
		// after this returns.
		Util.sleep(10 * 1000);
		Log.getLogx("sys").info("urlplus service is stop.");
	}

	public static void main(String[] args)
	{
		try
		{
			String config_file = Util.parseArguments(args).get("config");
			String home_dir = Util.parseArguments(args).get("home");
			String process_id = Util.parseArguments(args).get("process_id");

			// Either -config or -home is enough, and -home wins when both are given; -process_id
			// is always required.
			if ((config_file == null && home_dir == null) || process_id == null)
			{
				Util.llog("Usage : java " + UrlPlusMain.class.getName() + " -config:config_file or -home:home_dir -process_id:pname");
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
			// A failed reload ends the JVM before any thread or shutdown hook is set up.
			if (!ConfigInfo.reload())
			{
				Util.llog("classpath must have client's configuration directory");
				System.exit(0);
			}

			UrlPlusMain main = new UrlPlusMain(process_id);
			Runtime.getRuntime().addShutdownHook(new ShutdownHooker(main, 20));
			new Thread(main).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
