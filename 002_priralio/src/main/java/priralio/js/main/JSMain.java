package priralio.js.main;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.util.StatexManager;
import priralio.js.module.mms.MMSFlint;
import priralio.js.module.mms.MMSWatchDogThread;
import priralio.js.module.sms.SMSFlint;
import priralio.js.module.sms.SMSWatchDogThread;

import bririvio.template.ShutdownHooker;
import bririvio.template.Statex;
import bririvio.util.Util;

public class JSMain 
extends  Statex
implements Runnable
{
	public SMSFlint					mSmsFlint			= null;
	public MMSFlint					mMmsFlint			= null;
	public StatexManager			mStatexManager		= null;
	public StatexManager			mMmsStatexManager	= null;
	public SMSWatchDogThread		mSmsWatchDogThread	= null;
	public MMSWatchDogThread		mMmsWatchDogThread	= null;
	
	public JSMain(String process_id)
	{
		super.setName(process_id);
	}
	
	public void run()
	{
		start();
	}
	
	public void start()
	{
		// 888000 marks running; the loop below runs only while the status stays at that value.
		this.setStatus(NORMAL);
		Log.getLogx("sys").info( "JS_CLIENT Service=[{}] starts.", new Object[]{getName()});
		
		/**이 모듈에 포함된 statex or thread 객체들을 스캐닝하기 위함*/
		// one manager per flint, so SMS and MMS sessions with the same id keep their own entries
		mStatexManager	= new StatexManager();
		mMmsStatexManager	= new StatexManager();
		/**플린트 객체 생성 */
		mSmsFlint		= new SMSFlint(mStatexManager);
		mMmsFlint		= new MMSFlint(mMmsStatexManager);
		Log.getLogx("sys").info("application info is [{}]", new Object[]{ConfigInfo.APP_INFO});
		
		/*배치 로드*/
		/**sms 배치 업데이터 */
		if(ConfigInfo.IS_SMS_DBUPDATE_BATCH){
			mSmsFlint.launchDlvUpdater();
			mSmsFlint.launchRptUpdater();
		}
		/**1. send application하고 receive 를 같이 사용할 경우 */
		if(ConfigInfo.IS_AGENT_USE_SMS){
			// A sender or receiver that fails to launch ends start() at once; shutdown() stops what
			// was already launched.
			if(mSmsFlint.launchSender() < 0) {
				shutdown();
				this.setStatus(STOP);
				return;
			}
			if(mSmsFlint.launchReceiver() < 0) {
				shutdown();
				this.setStatus(STOP);
				return;
			}
			mSmsFlint.launchCollector();
			mSmsFlint.launchCarer();
		}
		/**2. send application 없이 receive 기능만 사용하는 경우 */
		else if(ConfigInfo.IS_AGENT_USE_SMS_RECEIVER){
			if(mSmsFlint.launchReceiver() < 0) {
				shutdown();
				this.setStatus(STOP);
				return;
			}
		}
		/**sms*/
		mSmsWatchDogThread	= new SMSWatchDogThread(mSmsFlint);
		new Thread(mSmsWatchDogThread).start();
			
		/**mms */
		if(ConfigInfo.IS_MMS_DBUPDATE_BATCH){
			mMmsFlint.launchDlvUpdater();
			mMmsFlint.launchRptUpdater();
		}
		/**1. send application하고 receive 를 같이 사용할 경우 */
		if(ConfigInfo.IS_AGENT_USE_MMS){
			if(mMmsFlint.launchSender() < 0) {
				shutdown();
				this.setStatus(STOP);
				return;
			}
			if(mMmsFlint.launchReceiver() < 0) {
				shutdown();
				this.setStatus(STOP);
				return;
			}
			mMmsFlint.launchCollector();
			mMmsFlint.launchCarer();
		}
		/**2. send application 없이 receive 기능만 사용하는 경우 */
		else if(ConfigInfo.IS_AGENT_USE_MMS_RECEIVER){
			if(mMmsFlint.launchReceiver() < 0) {
				shutdown();
				this.setStatus(STOP);
				return;
			}
		}
		
		mMmsWatchDogThread	= new MMSWatchDogThread(mMmsFlint);
		new Thread(mMmsWatchDogThread).start();
		

		
		while(getStatus() == NORMAL)
		{
			bririvio.util.Util.sleep(3000);
			//checkStatex() 문구를 추가하면 스레드의 stop 시점에서 죽지 않고 죽을 수 있습니다. 죽을때문제가 발생하면 직접적용해보삼.
			if(!mSmsWatchDogThread.mIsReStarting && mStatexManager.checkStatex() < 0)
				setStatus(REQUEST_STOP);
			if(!mMmsWatchDogThread.mIsReStarting && mMmsStatexManager.checkStatex() < 0)
				setStatus(REQUEST_STOP);
		}
		
		shutdown();		
		// 888003 is set only after shutdown() has returned, including its 10-second wait.
		this.setStatus(STOP);
	}
	
	public void shutdown()
	{
		// Setting 888002 first makes the run loop exit if shutdown is called from outside.
		this.setStatus(REQUEST_STOP);
	
		Log.getLogx("sys").info( "starting shutdown.......");
		mStatexManager.stopStatex();
		mMmsStatexManager.stopStatex();
		
		// Watchdogs may be null when start() returned early after a launch failure.
		if(mSmsWatchDogThread != null)
		{
			mSmsWatchDogThread.setStatus(REQUEST_STOP);
		}
		if(mMmsWatchDogThread != null)
		{
			mMmsWatchDogThread.setStatus(REQUEST_STOP);
		}
		
		// Gives stopped threads 10 seconds to finish before the final log line.
		bririvio.util.Util.sleep(10000);		
		Log.getLogx("sys").info( "sms service is stop.");		
	}
	
	/**프로세스를 시작시킨다 */
	public static void main(String[] args)
	{
		try{
			String 		config_file 		= null;
			String 		home_dir 			= null;
			String 		process_id 			= null;
			
			config_file 	= bririvio.util.Util.parseArguments(args).get("config");
			home_dir 		= bririvio.util.Util.parseArguments(args).get("home");
			process_id	 	= bririvio.util.Util.parseArguments(args).get("process_id");
			
			if((config_file == null && home_dir == null) || process_id == null){
				bririvio.util.Util.llog("Usage : java "+ JSMain.class.getName()+" -config:"+"config_file or -home:home_dir -process_id:pname");					
				return;
			}
			else{
				if(home_dir != null)
					ConfigInfo.setHomeDir(home_dir);
				else
					ConfigInfo.setFile(config_file);
			}
			
			// A failed config load exits the process with status 0.
			if(!ConfigInfo.reload()){
				bririvio.util.Util.llog("classpath must have client's configuration directory");
				System.exit(0);
			}
		
			/**1. agent 를 사용할 경우*/
			if(ConfigInfo.IS_AGENT_USE_JS){
				JSMain 			app 				= new JSMain(process_id);
				// The hook is registered before the app thread starts so a stop signal during
				// startup still reaches the application.
				Runtime.getRuntime().addShutdownHook(new ShutdownHooker(app, 20));        
				new Thread(app).start();
			}
		
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
