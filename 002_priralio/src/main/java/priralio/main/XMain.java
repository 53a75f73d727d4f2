/*
 * Runs one agent process. It waits until the environment check passes, claims a per-process alive
 * file, and starts the configured messaging sub-services, either directly or through a WatchDog.
 * It then polls every three seconds until its status leaves NORMAL. The sub-service handles double
 * as the running flag, so startThread, stopThread and restartThread depend on them being null when
 * stopped. Deleting the alive file from outside ends the poll; shutdown then asks each sub-service
 * to stop, waits 15 seconds and removes the file.
 */
package priralio.main;

import java.io.File;
import java.io.PrintWriter;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.log.LogPool;
import priralio.common.util.AgentOperator;
import priralio.js.main.JSMain;
import priralio.mms.main.MMSMain;
import priralio.mmsplus.main.MMSPlusMain;
import priralio.monitor.WatchDog;
import priralio.phoneinfo.main.PIMain;
import priralio.sms.main.SMSMain;
import priralio.urlplus.main.UrlPlusMain;

import bririvio.template.ShutdownHooker;
import bririvio.template.Statex;
import bririvio.util.Filex;
import bririvio.util.Util;

public class XMain
extends Statex
{
	/**
	 * Each of the six sub-service handles is non-null only from startThread until stopThread
	 * clears it; isRunningThread tests exactly these six.
	 */
	MMSMain mMMSMain = null;
	SMSMain mSMSMain = null;
	PIMain mPIMain = null;
	JSMain mJSMain = null;
	UrlPlusMain mUrlPlusMain = null;
	MMSPlusMain mMMSPlusMain = null;
	WatchDog mWatchDog = null;

	AgentOperator mAgentOperator = null;

	String mAliveFile = null;

	/**
	 * Start of the current one-minute window for LogPool.checkLogDate; it is set at construction,
	 * so the first check comes about a minute after the object is built.
	 */
	long mLogLastCheckTime = System.currentTimeMillis();


	public XMain(String pProcessId)
	{
		setName(pProcessId);
		setStatus(NORMAL);
	}

	public void start()
	{
		Log.getLogx("sys").info("PriraLio Messaging Service agent=[{}] starts." , getName());

		AgentOperator ap = new AgentOperator();
		
		boolean b_res = false;
		// Retries until checkEnvironments passes; after a pass, b_res stays true, so the body runs
		// only that once.
		while(false == b_res)
		{
			b_res = ap.checkEnvironments();
			if (b_res)
			{
				// For a process id agent1 this gives HOME_DIR/data/agent1.alive.
				mAliveFile = ConfigInfo.HOME_DIR + "/data/"+ getName()+ ".alive";

				if (!bearAliveFile())
				{
					// The status is no longer NORMAL, so the poll below ends at once and start
					// falls through to shutdown.
					setStatus(REQUEST_STOP);
				}

				//run the thread
				//-- run as the watch dog mode
				if (ConfigInfo.IS_AGENT_USE_WATCHDOG)
				{
					startWatchdog();
				}
				else
				{
					// run as soon as possible
					startThread();
				}
				
				// Each pass sleeps three seconds, so the log date check below runs about every
				// twentieth pass.
				while (getStatus() == NORMAL)
				{
					Util.sleep(3000);

					// Removing the alive file from outside is how this loop is told to stop.
					if (!Filex.isFile(mAliveFile))
					{
						setStatus(REQUEST_STOP);
					}
					
					// check every minute whether the log date has changed
					if (System.currentTimeMillis() - mLogLastCheckTime > 60*1000L)
					{
						mLogLastCheckTime = System.currentTimeMillis();
						LogPool.checkLogDate();
					}
				}
			}
			else
			{
				Log.getLogx("sys").info("can not start PriraLio Messaging Service agent. retry after three minute");

				// check the environment every three minutes
				Util.sleep(180*1000);
			}
		}
		
		//shutdown
		shutdown();
		setStatus(STOP);
	}

	
	public void startWatchdog()
	{
		//make WatchDog Thread
		mWatchDog = new WatchDog(this);
		new Thread(mWatchDog).start();
	}

	
	/**
	 * True when any sub-service handle is set; stopThread clears all of them, so this turns false
	 * again afterwards.
	 */
	public boolean isRunningThread()
	{
		boolean b_res = false;
		if (mSMSMain != null
				|| mMMSMain != null
				|| mPIMain != null || mJSMain != null || mUrlPlusMain != null
				|| mMMSPlusMain != null )
		{
			b_res = true;
		}

		return b_res;
	}

	
	public void startThread()
	{
		// Keeps a second call from starting duplicate sub-service threads.
		if (isRunningThread())
		{
			Log.getLogx("sys").debug("XMain got a StartThread Signal, but Thread is aleady started.");
			return;
		}

		Log.getLogx("sys").info("Starting PriraLio Messaging Service Threads.");

		// Message sending and receiver part
		if (ConfigInfo.IS_AGENT_USE_JS)
		{
			// JS mode replaces SMS and MMS: when IS_AGENT_USE_JS is set, neither of those starts,
			// whatever their own flags say.
			mJSMain = new JSMain(getName());
			new Thread(mJSMain).start();
		}
		else 
		{
			// One SMS service covers sending, receiving and MO; it starts if any of the three
			// flags is set.
			if (ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO)
			{
				mSMSMain = new SMSMain(getName());
				new Thread(mSMSMain).start();
			}

			if (ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER || ConfigInfo.IS_AGENT_USE_MMSMO)
			{
				mMMSMain = new MMSMain(getName());
				new Thread(mMMSMain).start();
			}
		}

		if (ConfigInfo.IS_AGENT_USE_PI)
		{
			mPIMain = new PIMain(getName());
			new Thread(mPIMain).start();
		}

		if (ConfigInfo.IS_AGENT_USE_URLPLUS)
		{
			mUrlPlusMain = new UrlPlusMain(getName());
			new Thread(mUrlPlusMain).start();
		}

		if (ConfigInfo.IS_AGENT_USE_MMSPLUS)
		{
			mMMSPlusMain = new MMSPlusMain(getName());
			new Thread(mMMSPlusMain).start();
		}
	}

	
	public void stopThread()
	{
		if (!isRunningThread())
		{
			Log.getLogx("sys").error("[X-4100]XMain got a StopThread Signal, but Thread is aleady stopped.");
			return;
		}

		Log.getLogx("sys").info("Stopping PriraLio Messaging Service Threads.");
		
		// Stopping is only requested here; the 15-second sleep below is the time each service gets
		// to notice before its handle is dropped.
		if (mSMSMain != null)
		{
			mSMSMain.setStatus(REQUEST_STOP);
		}
		if (mMMSMain != null)
		{
			mMMSMain.setStatus(REQUEST_STOP);
		}
		if (mPIMain != null)
		{
			mPIMain.setStatus(REQUEST_STOP);
		}

		if (mJSMain != null)
		{
			mJSMain.setStatus(REQUEST_STOP);
		}

		if (mUrlPlusMain != null)
		{
			mUrlPlusMain.setStatus(REQUEST_STOP);
		}

		if (mMMSPlusMain != null)
		{
			mMMSPlusMain.setStatus(REQUEST_STOP);
		}

		Log.getLogx("sys").info("waiting for 15 seconds." );
		Util.sleep(15*1000);

		// Clearing the handles lets a following startThread, as in restartThread, build fresh
		// instances.
		mSMSMain = null;
		mMMSMain = null;
		mPIMain = null;
		mJSMain = null;
		mUrlPlusMain = null;
		mMMSPlusMain = null;


		Log.getLogx("sys").info("Service is now suspended.");
	}

	
	public void restartThread()
	{
		// The order matters, because startThread does nothing while any handle is still set.
		stopThread();
		startThread();
	}

	
	public void shutdown()
	{
		// Setting this agent's own status first also ends the poll in start when shutdown is
		// called from elsewhere.
		setStatus(REQUEST_STOP);
		
		if (mSMSMain != null)
		{
			mSMSMain.setStatus(REQUEST_STOP);
		}

		if (mMMSMain != null)
		{
			mMMSMain.setStatus(REQUEST_STOP);
		}

		if (mPIMain != null)
		{
			mPIMain.setStatus(REQUEST_STOP);
		}

		if (mJSMain != null)
		{
			mJSMain.setStatus(REQUEST_STOP);
		}

		if (mUrlPlusMain != null)
		{
			mUrlPlusMain.setStatus(REQUEST_STOP);
		}

		if (mMMSPlusMain != null)
		{
			mMMSPlusMain.setStatus(REQUEST_STOP);
		}

		Log.getLogx("sys").info("waiting for 15 seconds." );
		Util.sleep(15*1000);

		// The alive file is removed only after the 15-second wait; unlike stopThread, shutdown
		// leaves the handles set.
		Filex.delete(mAliveFile);
		Log.getLogx("sys").info("service is stop.");
	}


	
	
	/**
	 * Claims the alive file for this process. A leftover file from an earlier run is deleted,
	 * followed by a 20-second pause. Then an empty file is created, making its parent directory if
	 * needed. Returns false only when creating the file throws.
	 */
	boolean bearAliveFile()
	{
		boolean b_res = true;

		// It can't start the service as it may be that the process is running
		if (Filex.isFile(mAliveFile))
		{
			Log.getLogx("sys").warn("can't start " + this.getClass().getSimpleName() + "." );
			Log.getLogx("sys").warn("it may be that the process is running or didn't stopped normally.");
			Log.getLogx("sys").warn("Server will be restart after deleting file[" + mAliveFile + "]");

			if (false == Filex.delete(mAliveFile))
			{
				Log.getLogx("sys").error("[X-3004]can't delete file[");
			}
			Log.getLogx("sys").info("waiting for 20 seconds." );
			Util.sleep(20*1000);
		}

		// create the alive file
		try
		{
			// The parent directory is everything before the last slash, e.g. HOME_DIR/data for
			// HOME_DIR/data/agent1.alive.
			String path = mAliveFile.substring(0,mAliveFile.lastIndexOf("/"));
			if (!Filex.isDirectory(path))
			{
				Filex.makeDir(path);
			}
			// Opening a PrintWriter on the file creates it empty, or truncates it; closing it
			// right away leaves a zero-length marker.
			PrintWriter pw = new PrintWriter(new File(mAliveFile));
			pw.close();
			b_res = true;
		}
		catch (Exception e)
		{
			Log.getLogx("sys").error("[X-3003]can't create alive file. err=["+ e +"]");
			b_res = false;
		}

		return b_res;
	}

	public static void main (String[] pArgs)
	{
		try
		{
			String config_file = Util.parseArguments(pArgs).get("config");
			String home_dir = Util.parseArguments(pArgs).get("home");
			String process_id = Util.parseArguments(pArgs).get("process_id");

			// A process id is required, plus either a home directory or a config file.
			if ((config_file == null && home_dir == null) || process_id == null)
			{
				Util.llog("Usage : java " + XMain.class.getName() + " -config:config_file or -home:home_dir -process_id:pname");
				return;
			}

			// When both are given, the home directory wins and the config file is ignored.
			if (home_dir != null)
			{
				ConfigInfo.setHomeDir(home_dir);
			}
			else
			{
				ConfigInfo.setFile(config_file);
			}
			// Configuration must load before XMain is built, since start and startThread read
			// ConfigInfo flags.
			if (!ConfigInfo.reload())
			{
				Util.llog("classpath must have client's configuration directory");
				System.exit(0);
			}			

			XMain bee = new XMain(process_id);

			Runtime.getRuntime().addShutdownHook( new ShutdownHooker( bee , 20));
			// start blocks this thread until the agent stops, so exit follows only after shutdown
			// has run.
			bee.start();
			System.exit(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}// end of main
}
