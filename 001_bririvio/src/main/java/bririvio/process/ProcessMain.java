/*
 * Base for a long-running process. The constructor points YConf at a config file. initialize then
 * reloads it, takes the home directory from the config file's location, creates per-process
 * directories, sets up logging, claims an alive file and sets status NORMAL. Worker Statex threads
 * started through registerThreadAndStart are tracked in mThreadChains. startMonitorProcessStatus
 * polls while NORMAL and calls shutdown, which asks every worker to stop, waits a bounded time and
 * deletes the alive file.
 */
package bririvio.process;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import bririvio.config.YConf;
import bririvio.logx.Log;
import bririvio.logx.LogPool;
import bririvio.template.Statex;
import bririvio.util.Filex;
import bririvio.util.Time;
import bririvio.util.Util;

public abstract class ProcessMain extends Statex {
	 /**
	  * Time of the last memory log; starting at 0 makes the first printMemStatus call log at once.
	  */
	 long mMemStatusPrintTime = 0;

	 final int ONE_MEGA = (1024*1024);

	 String mAliveFile = null;

	 /**
	  * These are static, so every instance shares the latest home directory, process id and bean.
	  */
	 static String mHomeDir = null;
	 static String mProcessID = null;
	 static ProcessBean mProcessBean = null;

	 Time   mTime = new Time("yyyyMMddHHmmss");

	 public Log mLogSys = null;
	 
	 public ArrayList<Statex> mThreadChains = new ArrayList<Statex>();
	 
	 /**
	  * Must run before initialize, because initialize reloads the file set here and uses the
	  * process id for names and paths.
	  */
	 public ProcessMain(String process_id, String config_file) {
			YConf.setFile(config_file);
			YConf.exceptionLevel(7);

			mProcessID = process_id;
			setName(process_id);
	 }
	 
	 
	public int initialize() {
		if (!YConf.reload()) {
			Util.llog("can't load config file=[" + YConf.getFile() + "]");
			return -1;
		}

		// With config /app/conf/x.conf, the path passed is /app/conf/../, the directory above the
		// config directory.
		mHomeDir = Filex.getCanonicalPath((new File(YConf.getFile())).getParent() + "/../");
		
		if(makeProcessDirectorys() < 0) 
			return -1;

		// Logging is set up before mLogSys is fetched and before checkProcess, which logs through
		// mLogSys.
		LogPool.setSysLogId(mProcessID);
		LogPool.pathRoot(YConf.get("ALL", "log.root"), getName());
		LogPool.level(YConf.get("ALL", "log.level"));

		mLogSys = LogPool.getSysLogger();
		mLogSys.levelRedirection(YConf.get("ALL", "log.level.redirection"));

		// A failed alive-file check returns -1 and leaves the status unchanged.
		if (!checkProcess()) {
			return -1;
		}

		setStatus(NORMAL);

		return 0;
	}    
	
	/**
	 * Relies on mHomeDir, which initialize sets first; the directories sit under proc/<process
	 * id>.
	 */
	public int makeProcessDirectorys() {
		Filex.makeDir(getProcessHomeDir() + "/commands");
		Filex.makeDir(getProcessHomeDir() + "/data");
		Filex.makeDir(getProcessHomeDir() + "/queue");
		Filex.makeDir(getProcessHomeDir() + "/yfdb");
	 
		
		return 0;		
	}
 

	public static void setProcessBean(ProcessBean processBean) {
		ProcessMain.mProcessBean = processBean;
	}

	public static String getProcessID() {
		return mProcessID;
	}

	public static ProcessBean getProcessBean() {
		return mProcessBean;
	}

	public static String getHomeDir() {
		return mHomeDir;
	}

	public static String getHomeConfDir() {
		return mHomeDir + "/conf";
	}

	/**
	 * Example: home /app and id P1 give /app/proc/P1.
	 */
	public static String getProcessHomeDir() {
		return mHomeDir + "/proc/" + getProcessID();
	}

	public static String getProcessCommandsDir() {
		return mHomeDir + "/proc/" + getProcessID() + "/commands";
	}
	


	abstract public void start();
	
	abstract protected int initializeEssentialRepository();
	abstract protected int initializeEssentialThreads();
    
	
    
     public void printMemStatus() {
    	 Runtime rt = Runtime.getRuntime();
    	 
    	 // Integer megabytes, truncated: 1.9 MB becomes 1.
    	 int freem 	= (int)(rt.freeMemory() / (long)ONE_MEGA);
    	 int totalm = (int)(rt.totalMemory() / (long)ONE_MEGA);
    	 int maxm 	= (int)(rt.maxMemory() / (long)ONE_MEGA);    	 
    	 
    	 // Logs at most once an hour.
    	 if((System.currentTimeMillis() - mMemStatusPrintTime) > (1000 * 60 * 60)) {
	    	 mLogSys.info(String.format("Memory Status Free=[%d] Total=[%d] Max=[%d]"
	     			, freem, totalm, maxm));    	 
	    	 mMemStatusPrintTime = System.currentTimeMillis();
    	 }

    	 if((freem / totalm) > 0.6) { 
	    	 mLogSys.warn(String.format("Low Memory Status Free=[{}] Total=[{}] Max=[{}]"
	     			, freem, totalm, maxm));
    	 }
     }
	 
	/**
	 * The alive file acts as a run lock: an existing file blocks start, and a created one marks
	 * the process as running. Setting check.process.yn to N deletes any leftover file first. A
	 * bean with useStatus false removes the newly created file and fails.
	 */
	boolean checkProcess() {
		mAliveFile = getProcessHomeDir() + "/data/" + getName() + ".alive";
		
		if("N".equalsIgnoreCase(YConf.get("check.process.yn"))) {
			Filex.delete(mAliveFile);
		}

		if (Filex.isFile(mAliveFile)) {
			mLogSys.error("can't start " + this.getClass().getSimpleName() + '.');
			mLogSys.error("it may be that the process is running or didn't stopped normally.");
			mLogSys.error("you can start Server after deleting file=[" + mAliveFile + "]");
			return false;
		}
		
		try {
			// Creates an empty file, which marks the process as alive.
			PrintWriter pw = new PrintWriter(new File(mAliveFile));
			pw.close();
		} catch (Exception e) {
			mLogSys.error("can't create alive file. err=[" + e + "]");
			return false;
		}

		if (getProcessBean() != null) {
			if (getProcessBean().isUseStatus() == false) {
				mLogSys.error("Process is changed to not-use-status.");
				Filex.delete(mAliveFile);
				return false;
			}
		}

		return true;
	}
	
	
	/**
	 * Checks every registered thread and logs each stopped one instead of returning at the first.
	 */
	public boolean isAllThreadAlive() {
		boolean b_all_thread_is_alive = true;
	 	Statex  thread = null;
	
        for (Iterator<Statex> list = mThreadChains.iterator(); list.hasNext();) { 
        	thread = list.next();
        	if (thread.getStatus() == STOP) {
				mLogSys.info(String.format("thread=[%s] is stop!!", thread.getName()));
				b_all_thread_is_alive = false;
        	}
		}
        
		return b_all_thread_is_alive;
    }
	
	public void registerThreadAndStart(Statex thread) {
		mThreadChains.add(thread);
		new Thread(thread).start();
	}
	
	/**
	 * Only removes the entry; the thread itself is not asked to stop.
	 */
	public boolean unregisterThread(Statex thread) {
		if (mThreadChains.contains(thread)) {
			return mThreadChains.remove(thread);
		}
		else {
			return false;
		}
	}
	
	public void shutdown() {
		setStatus(REQUEST_STOP);
    	boolean is_all_thread_is_running = true;
	 	Statex  thread = null;
	 	
    	mLogSys.info("start shutdown................");

    	long stime = System.currentTimeMillis();
        for (Iterator<Statex> list = mThreadChains.iterator(); list.hasNext();) {
        	thread = list.next();
        	thread.setStatus(REQUEST_STOP);
		}

    	mLogSys.info("all thread of " + "ThreadChains" + " get STOP command");
    	
    	// Each pass sleeps 2 s before checking, and the time limit is tested before thread status.
    	// Elapsed reaches about 22 s on the eleventh pass before it gives up, and even an instant
    	// stop costs 2 s.
    	while (true) {
    		Util.sleep(2000);
    		is_all_thread_is_running = true;
    		
    		if ((System.currentTimeMillis() - stime) > (20 * 1000)) {
	      		mLogSys.info("too long time to wait for all thread stopping.");
	      		mLogSys.info("so main doesn't wait any more.");
	      		break;
    		}
    		else {
	        	for (Iterator<Statex> list = mThreadChains.iterator(); list.hasNext();) {
	        		thread = list.next();
	        		if (thread.getStatus() != STOP) {
	        			is_all_thread_is_running = false;
	        			mLogSys.info(String.format("wait thread=[%s]", thread.getName()));
	        		}
	    		}
	        	
	        	if (is_all_thread_is_running) 
	        		break;	
	        	else
	        		continue;
    		}
    	}

		// Deleted whether or not every worker reached STOP.
		Filex.delete(mAliveFile);

		mLogSys.info(String.format("service=[%s] is stop.", this.getName()));      
	}    
	
    /**
     * Runs on the caller's thread. Deleting the alive file from outside the process, or any worker
     * reaching STOP, ends the loop within about 2 s. Status becomes STOP only after shutdown
     * returns.
     */
    public void startMonitorProcessStatus() {
    	while(getStatus() == NORMAL) { 		
    		Util.sleep(2000);
    		
    		if(Filex.isFile(mAliveFile) == false) 
    			setStatus(REQUEST_STOP);

    		if(isAllThreadAlive() == false) 
    			setStatus(REQUEST_STOP);
    		
    		printMemStatus();
    	}
    	
    	shutdown();
    	  	  
    	setStatus(STOP);
    }
}
