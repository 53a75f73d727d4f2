/*
 * Runs the MMS sub-service. start launches the configured MMSFlint components in a fixed order,
 * and any failed launch ends the run with shutdown and STOP. It then starts an MMSWatchDogThread
 * and polls a StatexManager every three seconds. MMSFlint is given that same manager, which
 * shutdown stops through stopStatex. main can also run the service as its own process.
 */
package priralio.mms.main;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.util.StatexManager;
import priralio.mms.module.MMSFlint;
import priralio.mms.module.MMSWatchDogThread;

import bririvio.template.ShutdownHooker;
import bririvio.template.Statex;
import bririvio.util.Util;

public class MMSMain
extends Statex
implements Runnable
{
	final int mModuleType = 1;

	public MMSFlint mFlint = null;
	public StatexManager mStatexManager = null;

	public MMSWatchDogThread mWatchDogThread = null;


	public MMSMain(String pProcessId)
	{
		setName(pProcessId);
	}
	
	@Override
	public void run()
	{
		start();
	}

	public void start()
	{
		// The status is set here rather than in the constructor, so each run of start begins
		// NORMAL, as the final poll requires.
		setStatus(NORMAL);
		Log.getLogx("sys").info("MMS Service=[{}] starts.", getName());

		mStatexManager = new StatexManager();
		mFlint = new MMSFlint(mModuleType, mStatexManager);

		Log.getLogx("sys").info("application info is [{}]", ConfigInfo.APP_INFO);

		// batch DB updaters
		if (ConfigInfo.IS_MMS_DBUPDATE_BATCH)
		{
			// The batch updaters start before any connection is launched; shutdown() stops them
			// with the rest if a later launch fails.
			mFlint.launchDlvUpdater();
			mFlint.launchRptUpdater();
		}

		if (ConfigInfo.IS_AGENT_USE_MMS)
		{
			// Connection Management
			if (mFlint.launchSender() < 0)
			{
				shutdown();
				setStatus(STOP);
				return;
			}

			if (mFlint.launchReceiver() < 0)
			{
				shutdown();
				setStatus(STOP);
				return;
			}

			// Connection Management for the old gateway
			if (ConfigInfo.IS_MMS_IMMIGRATION
					&& mFlint.launchOldGW() < 0)
			{
				shutdown();
				setStatus(STOP);
				return;
			}

			// TABLE Management
			mFlint.launchCollector();
			mFlint.launchCarer();
		}
		else if (ConfigInfo.IS_AGENT_USE_MMS_RECEIVER
				|| ConfigInfo.IS_AGENT_USE_MMSMO)
		{
			// Connection Management
			if (mFlint.launchReceiver() < 0)
			{
				shutdown();
				setStatus(STOP);
				return;
			}
		}

		// MO
		if (ConfigInfo.IS_AGENT_USE_MMSMO)
		{
			// QUEUE Management
			if (mFlint.launchQueReducer() < 0)
			{
				shutdown();
				setStatus(STOP);
				return;
			}

			if (mFlint.launchListener() < 0)
			{
				shutdown();
				setStatus(STOP);
				return;
			}
		}

		// The watchdog gets the same MMSFlint; while its mIsReStarting flag is set, the poll below
		// skips checkStatex.
		mWatchDogThread = new MMSWatchDogThread(mFlint);
		new Thread(mWatchDogThread).start();

		while (getStatus() == NORMAL)
		{
			Util.sleep(3000);

			if (!mWatchDogThread.mIsReStarting)
			{
				// A negative result from the manager ends the poll and leads to shutdown.
				if (mStatexManager.checkStatex() < 0)
				{
					setStatus(REQUEST_STOP);
				}
			}
		}
		shutdown();
		setStatus(STOP);
	}

	public void shutdown()
	{
		setStatus(REQUEST_STOP);

		Log.getLogx("sys").info("starting shutdown.......");

		//shutdown Threads
		mStatexManager.stopStatex();

		if (mWatchDogThread != null)
		{
			mWatchDogThread.setStatus(REQUEST_STOP);
		}

		// Gives the stopped components 10 seconds before the method returns.
		Util.sleep(10*1000);

		Log.getLogx("sys").info("mms service is stop.");
	}

	public static void main (String[] pArgs)
	{
		try
		{
			String config_file = Util.parseArguments(pArgs).get("config");
			String home_dir = Util.parseArguments(pArgs).get("home");
			String process_id = Util.parseArguments(pArgs).get("process_id");

			if ((config_file == null && home_dir == null) || process_id == null) {
				Util.llog("Usage : java " + MMSMain.class.getName() + " -config:config_file or -home:home_dir -process_id:pname");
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

			MMSMain main = new MMSMain(process_id);

			Runtime.getRuntime().addShutdownHook( new ShutdownHooker( main , 20));
			// Unlike XMain.main, this returns right after starting the thread and never calls
			// System.exit on success.
			new Thread(main).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}// end of main
}
