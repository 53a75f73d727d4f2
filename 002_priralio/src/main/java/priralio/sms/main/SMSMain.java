/*
 * Runs the SMS service: main reads the arguments, loads the configuration, registers a shutdown
 * hook and starts an SMSMain on its own thread. start() builds a StatexManager and an SMSFlint
 * that shares it, and launches updater, sender, receiver, collector and carer modules as
 * configuration flags allow. It then starts a watchdog thread and polls the manager every 3
 * seconds while the status stays NORMAL. shutdown() dereferences mStatexManager, so start() must
 * have created the manager first.
 */
package priralio.sms.main;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.util.StatexManager;
import priralio.sms.module.SMSFlint;
import priralio.sms.module.SMSWatchDogThread;

import bririvio.template.ShutdownHooker;
import bririvio.template.Statex;
import bririvio.util.Util;

public class SMSMain extends Statex implements Runnable
{
    final int		mModuleType	= 0;
    
    public SMSFlint mFlint          = null;
    /**
     * Shared with mFlint, which registers each launched module in it; the polling loop in start()
     * checks it.
     */
    public StatexManager     mStatexManager	= null;
    public SMSWatchDogThread mWatchDogThread = null;
    
    public SMSMain(String process_id)
    {
        setName(process_id);
    }
    
    /**
     * Lets main run the service on a separate thread; start() blocks until its polling loop ends.
     */
    public void run() { start(); }
    public void start()
    {
        // 888000: running, 888002: shutting down, 888003: stopped
        setStatus(NORMAL);
    	Log.getLogx("sys").info("SMS Service=[{}] starts.", new Object[]{getName()});
    	
        //-----------------------------------------------------------------
        // Create Flint
        //-----------------------------------------------------------------
    	mStatexManager   = new StatexManager();
    	mFlint      = new SMSFlint(mModuleType, mStatexManager);
        
        // write application information in a log.
        Log.getLogx("sys").info("application info is [{}]", new Object[]{ConfigInfo.APP_INFO});
        //-----------------------------------------------------------------
        // Launching Updater module.
        //-----------------------------------------------------------------
        if (ConfigInfo.IS_SMS_DBUPDATE_BATCH == true) {
            // Updaters start only when batch DB updates are configured; the watchdog copies the
            // same flag into mIsBatch.
            mFlint.launchDlvUpdater();
            mFlint.launchRptUpdater();
        }
        //-----------------------------------------------------------------
        // re-check AGENT_USE_SMS 
        //-----------------------------------------------------------------
        if (ConfigInfo.IS_AGENT_USE_SMS == true) {
            // A negative result from launching senders or receivers aborts start-up before the
            // watchdog exists; shutdown() stops what was already launched.
            if (mFlint.launchSender() < 0) {
                // Returning here skips the watchdog and the polling loop, so nothing is restarted
                // later.
                shutdown();
                setStatus(STOP);
                return;
            }
            if (mFlint.launchReceiver() < 0) {
                shutdown();
                setStatus(STOP);
                return;
            }
            // Collector and carer run only in full send mode, and their results are not checked.
            mFlint.launchCollector();
            mFlint.launchCarer();
        } else if (ConfigInfo.IS_AGENT_USE_SMS_RECEIVER == true || ConfigInfo.IS_AGENT_USE_SMSMO == true) {
            // In receive-only mode just the receiver is launched; with neither flag set, no sender
            // or receiver starts.
            if (mFlint.launchReceiver() < 0) {
                shutdown();
                setStatus(STOP);
                return;
            }
        }
        //-----------------------------------------------------------------
        // Launching Watchdog module.
        //-----------------------------------------------------------------
        mWatchDogThread  = new SMSWatchDogThread(mFlint);
        new Thread(mWatchDogThread).start();
        // The loop ends when another thread, such as the shutdown hook, changes the status, or
        // when the statex check below fails.
        while(getStatus()==NORMAL)
        {
            Util.sleep(3 * 1000);
            //-------------------------------------------------------------
            // CHECK STATEX STATUS
            //-------------------------------------------------------------
            // Is reStarting or not.
            if (mWatchDogThread.mIsReStarting == true) {
                // While the watchdog is relaunching modules, the statex check is skipped for this
                // round.
                continue;
            }
            // CHECK STATEX
            if( mStatexManager.checkStatex() < 0 ) 
            {
                setStatus(REQUEST_STOP);
            }
        }
        
        shutdown();
        setStatus(STOP);
    }
    
    public void shutdown()
    {
    	// Setting REQUEST_STOP first makes start()'s loop exit when shutdown is called from
    	// another thread.
    	setStatus(REQUEST_STOP);
        Log.getLogx("sys").info("starting shutdown.......");
        mStatexManager.stopStatex();
        if (mWatchDogThread != null)
        {
            mWatchDogThread.setStatus(REQUEST_STOP);
        }
        
        // Gives the modules and the watchdog 10 seconds after the stop request before the method
        // returns.
        Util.sleep(10 * 1000);
        Log.getLogx("sys").info("sms service is stop.");

    }
    
    static public void main(String args[])
    {
        try
        {
            String config_file   = Util.parseArguments(args).get("config");
            String home_dir      = Util.parseArguments(args).get("home");
            String process_id    = Util.parseArguments(args).get("process_id");
            
            // process_id is required together with config or home; when both are given, home is
            // used.
            if( (config_file == null && home_dir == null) || process_id == null )
            {
                Util.llog("Usage : java " + SMSMain.class.getName() + " -config:config_file or -home:home_dir -process_id:pname");
                return;
            }
            if (home_dir != null) {
                ConfigInfo.setHomeDir(home_dir);
            } else {
                ConfigInfo.setFile(config_file);
            }
            if(ConfigInfo.reload() == false)
            {
                Util.llog("classpath must have client's configuration directory");
                System.exit(0);
            }
            
        
            //start service
            
            SMSMain smsmain = new SMSMain(process_id);
               
            // The hook is added before the service thread starts, so it covers this instance from
            // the outset.
            Runtime.getRuntime().addShutdownHook(new ShutdownHooker(smsmain,20));
            
            new Thread(smsmain).start();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
