package priralio.common.module;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;
import priralio.common.util.TimeChecker;
import priralio.common.util.XmlFileReader;

import bririvio.log.Logx;
import bririvio.route.Counter;
import bririvio.route.Distributor;
import bririvio.sql.error.DBErrorType;
import bririvio.template.Statex;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

/**
 * Polls the DB for messages due to send and hands each row to a Sender picked by the module's
 * Distributor. State codes: 888001 re-initialises in doAbnormal, 888000 runs doNormal, 888002 is
 * the terminal state used for bad configuration.
 */
public class Collector extends Statex implements Runnable
{
	int mModuleType = 6;        // 모듈 Type
	String mModuleName = "";    // 모듈 명

	boolean mIsBatch = false;    // Batch DB 를 쓸지 여부
	
	protected Logx mLogModule = null;    // 로거
	
	TimeChecker mTimeChecker = null;    // 발송 시간 체크기

	int mSleepTime = 1000;                // 슬립 시간

	DlvUpdater mDlvUpdater = null;        // DLR 테이블 업데이터

	Hashtable<String, SendQueueHolder> mHtSenders = null;   // Sender 객체

	HashMap<String, String> gSpamList = null;    // 스팸 리스트
	private int gSpamReloadTime = 0;    // 스팸 리스트 Reload 주기
	public long mLastSpamReloadTime = 0;    // 스팸 리스트 마지막 ReLoad 시간
	
	public DBLogic mDBLogic = null;		// DB 로직

	/**
	 * 생성자
	 * 
	 * @param ht_senders
	 * @param dlv_updater
	 * @param module_type
	 */
	public Collector(Hashtable<String, SendQueueHolder> ht_senders, DlvUpdater dlv_updater, int module_type)
	{
		mModuleType = module_type;
		mModuleName = ModuleDef.convertTypeToName(module_type);
		
		mHtSenders = ht_senders;
		mDlvUpdater = dlv_updater;
		
		mDBLogic = DBLogicFactory.getDBLogic(mModuleType);
		mSleepTime = ConfigInfo.DATA_COLLECT_INTERVAL;
		
		// Only SMS (0) and MMS (1) load a spam list. For other types gSpamList stays null, so
		// doUpdateSpamInfo must not run for them.
		if(mModuleType == 0) // SMS
		{
			mIsBatch = ConfigInfo.IS_SMS_DBUPDATE_BATCH;
			mLogModule = Log.getLogx("sms");
			
			// 스팸 리스트
			gSpamList = ResourceManager.getSpamList("spam", mModuleName);
			// The config value is in minutes and is converted to ms, e.g. 5 gives 300000.
			gSpamReloadTime = ConfigInfo.SPAM_RELOAD_TIME * 60 * 1000;
		}
		else if(mModuleType == 1) // MMS
		{
			mIsBatch = ConfigInfo.IS_MMS_DBUPDATE_BATCH;
			mLogModule = Log.getLogx("mms");
			
			// 스팸 리스트
			gSpamList = ResourceManager.getSpamList("spam", mModuleName);
			gSpamReloadTime = ConfigInfo.SPAM_RELOAD_TIME * 60 * 1000;
		}
		else if(mModuleType == 2) // PI
		{
			mIsBatch = ConfigInfo.IS_PI_DBUPDATE_BATCH;
			mLogModule = Log.getLogx("pi");
		}
		else if(mModuleType == 4) // URLPLUS
		{
			mIsBatch = ConfigInfo.IS_URLPLUS_DBUPDATE_BATCH;
			mLogModule = Log.getLogx("urlplus");
		}
        else if(mModuleType == 5) // MMSPLUS
        {
            mIsBatch = ConfigInfo.IS_MMSPLUS_DBUPDATE_BATCH;
            mLogModule = Log.getLogx("mmsplus");
        }
		
		setName(mModuleName.toUpperCase() + getClass().getSimpleName());
		
		Log.getLogx("sys").info("{} starts.", getName());
		
		// Starting in 888001 makes doAbnormal run first, which prepares statements and creates
		// mTimeChecker. doNormal relies on mTimeChecker being set.
		setStatus(ABNORMAL);
	}
	
	/**
	 * Collector 쓰레드 시작
	 */
	public void run()
	{
		startStatex();
	}
	
	/**
     * 정상 상태
     */
	public void doNormal()
	{
		String query_id = "select_data_to_send"; 
	
		// The sleep comes first, so every pass waits even when it returns early. mSleepTime
		// doubles when idle and resets when rows are found.
		Util.sleep(mSleepTime);

		// 설정한 파라메터에 따라 유효한 send 메세지큐인지 판단 (빈 상태면 유효, 처리중인 걸로 판단되면 패스)
		if (ConfigInfo.DISTRIBUTE_PRIORITY == 1)
		{
			// 비어 있는 Sender 가 있는지 확인
			if (isReadyToSender() == false) { return; }
		}
		else
		{
			// Sender가 다 비어 있는지 확인
			if (isSendingSender() == true) { return; }
		}
		
		// Batch DB 가 아니거나 쿼리 큐가 비었고 Updater 가 준비 상태(isReady() == true)이면 -> 실행
		if (mIsBatch == false ||
			(ResourceManager.getFileQueDB(DlvUpdater.class.getSimpleName(), mModuleName).count() <= 0 &&
			mDlvUpdater.isReady() == true))
		{
			// 쿼리 큐가 0 이면 정상진행
		}
		else
		{
			return;
		}
		
		// 발송시간 범위가 아니면
		if (mTimeChecker.isAllowedTime() == false)
		{
			// 발송 시간 이후에 모듈이 아직 실행 중일 때 이동 필요한 메시지 data 조회 필요 여부
			// 설정하지 않은 경우 패스
			if (ConfigInfo.IS_USE_COLLECT_OVERTIME == false)
			{
				mSleepTime = 2 * ConfigInfo.DATA_COLLECT_INTERVAL;
				
				// 일정 시간 DB 사용이 없으면 커넥션 확인
				if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000 && mDBLogic.checkConnection() == false)
				{
					setStatus(ABNORMAL);
				}
				
				return;
			}
			else
			{
				query_id = "select_data_to_send_overtime";
			}
		}
		
		// 쿼리 조건에 해당하는 메시지를 조회
		List<HashMap<String, String>> list = mDBLogic.select(query_id, null);
		if (list == null)
		{
			Log.getLogx("sys").error("[CM-1003]select fail. err=[{}]", mDBLogic.getErrMsg());
			
			// DB 셋팅 값이 올바르지 않을 때는 모듈 종료
			DBErrorType db_error_type = mDBLogic.getDBErrorCode().getErrorType();
			// Bad DB settings stop the module for good. Any other select failure is retried
			// through doAbnormal.
			if (db_error_type == DBErrorType.INVALID_DB_INFORMATION)
			{
				setStatus(REQUEST_STOP);
			}
			else
			{
				setStatus(ABNORMAL);
			}
			
			return;
		}
		
		// Logs every non-empty fetch, and also empty fetches whose select took more than 30.
		if (mDBLogic.getRunningTime() > 30 || list.size() > 0)
		{
			mLogModule.info("select data to send. CNT=[{}] T=[{}]", list.size(), mDBLogic.getRunningTime());
		}

		if (list.size() > 0)
		{
			mSleepTime = ConfigInfo.DATA_COLLECT_INTERVAL;
			
			// Session and spam reloads happen only when there is work to do, so config changes
			// take effect on the next non-empty fetch.
			doUpdateSessionInfo();	// 세션 정보 갱신
			
			if (ConfigInfo.IS_AGENT_USE_SPAM && gSpamList != null)
			{
				doUpdateSpamInfo();		// 스팸 정보 업데이트
			}
		}
		else
		{
			mSleepTime = 2 * ConfigInfo.DATA_COLLECT_INTERVAL;
		}
		
		for (int i=0; i < list.size(); i++)
		{
			// 메시지 정보를 Distributor 를 통해서 SENDER 결정하고 메시지 큐에 셋
			Distributor distributor = ResourceManager.getDistributor(mModuleName);
			String id = distributor.next();
			if (id == null)
			{
				mLogModule.debug("can't read route id. route info=[{}]", distributor);
				return;
			}
			
			// If no Sender is registered for the id, the row is silently skipped.
			SendQueueHolder sender = mHtSenders.get(StatexManager.SENDER + "-" + id);
			if (sender != null)
			{
				// 이미 큐에 들어간 메시지가 아니면 샌더 큐에 넣음
				if (ConfigInfo.DISTRIBUTE_PRIORITY == 1)
				{
					String tr_num = list.get(i).get(mDBLogic.mPKName);
					// In priority 1 mode, rows may be selected again while still queued. The queue
					// map keyed by the primary key stops duplicates, and rows with a null key are
					// skipped.
					if (tr_num != null && ResourceManager.getQueMap(mModuleName).containsKey(tr_num) == false)
					{
						ResourceManager.addQueMap(mModuleName, tr_num);
						sender.addSendQueue(list.get(i));
					}
					else
					{
						mLogModule.debug("contain key tr_num=[{}]", tr_num);
					}
			    }
			    else
			    {
			    	sender.addSendQueue(list.get(i));
			    }
			}
		}	
	}
	
	/**
     * 비정상 상태
     */
	public void doAbnormal()
	{		
		// 쿼리 초기화
		if (mDBLogic.initializeStatement(false) < 0) { return; }
		
		// Time 컨트롤 초기화
		mTimeChecker = new TimeChecker();
		// An invalid or missing co.start_time/co.end_time is treated as fatal.
		if (mTimeChecker.setTime(ConfigInfo.CO_START_TIME, ConfigInfo.CO_END_TIME) == false)
		{
			Log.getLogx("sys").error("[CM-3002]co.start_time or co.end_time " +
					"in config file is invalid format or not exist.");
			setStatus(REQUEST_STOP);
			return;
		}

		Log.getLogx("sys").info(getName() + " is ready to execute.");
		
		setStatus(NORMAL);
	}
	
	/**
     * 상태를 종료 상태로 전이
     */
	public void doRequestStop()
	{
		// 쿼리 자원 해제
		mDBLogic.clearAllStatements();
		
		// DB 커넥션을 닫음
		mDBLogic.close();
		
		Log.getLogx("sys").info("{} is stop.", getName());
	}
    
	/**
	 * 메시지 큐가 비어 있고 전송 중이 아닌 Sender 가 있는지 확인
	 * @return
	 */
	public boolean isReadyToSender()
	{
		Enumeration<String> keys = mHtSenders.keys();
		boolean isReady = false;

		// With no routes configured, nothing is collected. This returns false here and true in
		// isSendingSender, and both results block collection.
		if(ResourceManager.getDistributor(mModuleName).counters().size() == 0) // ROUTE 정보가 없으면 수집하지 않음
		{
			return false;
		}
		 
		while (keys.hasMoreElements() == true)
		{
			String key = keys.nextElement();
			SendQueueHolder snd = mHtSenders.get(key);
			// A Sender counts as ready only when its queue is empty and it is not mid-send.
			if (snd.countSendQueue() == 0 && !snd.isSending() ) // queue 사이즈가 0 이고,  isSending 으로 한번더 검사
			{
				isReady = true;
				break;
			}
		}

		return isReady;
	}
	
	/**
	 * Sender 가 메시지를 처리중인 상태인지 확인
	 * @return
	 */
	public boolean isSendingSender()
	{
		Enumeration<String> keys = mHtSenders.keys();
		boolean isSending = false;

		if(ResourceManager.getDistributor(mModuleName).counters().size() == 0) // ROUTE 정보가 없으면 수집하지 않음
		{
			return true;
		}
		
		while (keys.hasMoreElements() == true)
		{
			String key = keys.nextElement();
			SendQueueHolder snd = mHtSenders.get(key);
			if (snd.countSendQueue() > 0 || snd.isSending() )
			{
				Log.getLogx("sys").debug("send queue size is [{}], but sender=[{}]" +
						" is processing", String.valueOf(snd.countSendQueue()), snd.getName());
				isSending = true;
				break;
			}
		}

		return isSending;
	}
	
	/**
	 * 세션 파일을 읽어들여서 Sender 의 세션 정보와 분배 비율을 갱신
	 */
	void doUpdateSessionInfo()
	{
		Hashtable<String, SessionBean> htSession = XmlFileReader.getSession
				(ConfigInfo.HOME_DIR + "/conf/session.xml", mModuleName.toUpperCase());
		
		if(htSession == null)
		{	
			Log.getLogx("sys").warn("[{}] session information read fail.", mModuleName);
			return;
		}
		
		Enumeration<String> keys = htSession.keys();
		while(keys.hasMoreElements())
		{
			String key = keys.nextElement();
			SessionBean session = htSession.get(key);
			
			// Entries without an id or password are ignored.
			if(session.getId() == null || session.getNPwd() == null)
			{
				continue;
			}

			SessionBean prevSession = null;				
			SendQueueHolder sender = mHtSenders.get(StatexManager.SENDER + "-" + session.getId());
			if(sender instanceof Sender)
			{
				prevSession = ((Sender)sender).mSession;
			}
			
			// Only existing Senders with the same class id and session count are updated in place.
			// Any other change is skipped and needs a restart.
			if(prevSession == null || !prevSession.getClassId().equals(session.getClassId()) ||
					(prevSession != null &&	prevSession.getSessionNum() != session.getSessionNum()))
			{
				continue;
			}
			
			// 전 설정값과 현재 설정값이 다르면 기록
			if(prevSession != null && (prevSession.getCps() != session.getCps() ||
					prevSession.getSendRatio() != session.getSendRatio()))
			{
				Log.getLogx("sys").info("ID=[{}] update session infomation. Cps[{}], Ratio[{}] ==> Cps[{}], Ratio[{}]",
						prevSession.getId(),	prevSession.getCps(), prevSession.getSendRatio(),
						session.getCps(), session.getSendRatio());
			}
			
			// 새로 갱신
			prevSession.setCps(session.getCps());
			
			prevSession.setSendRatio(session.getSendRatio());
			prevSession.setEmergencyTel(session.getEmergencyTel());
			prevSession.setEmergencyCallback(session.getEmergencyCallback());
			prevSession.setEmergencyMsg(session.getEmergencyMsg());
			
			// The route counter is replaced so that the new send ratio applies to distribution.
			ResourceManager.getDistributor(mModuleName).delete(prevSession.getId());
			ResourceManager.getDistributor(mModuleName).add(new Counter(prevSession.getId(), prevSession.getSendRatio()));
		}
	}
	
	/**
	 * SMS or MMS 의 스팸번호 업데이트 수행
	 * @return
	 */
	int doUpdateSpamInfo()
	{
		// 설정된 주기가 되었을 때만 업데이트 수행
		if (System.currentTimeMillis() - mLastSpamReloadTime < gSpamReloadTime)
		{
			return 0;
		}
		
		SpeedGun sg = new SpeedGun();
		sg.start();
		
		// 스팸 리스트 메모리에서 삭제
		gSpamList.clear();
		
		List< HashMap<String, String> > list = null;
		Map<String, String> spam_data = null;
		
		// 스팸 DB 조회
		list = mDBLogic.select("select_data_to_spam", null);
		if (list == null)
		{
			Log.getLogx("sys").error("can't update spam info. err=[{}]", mDBLogic.getErrMsg());
			return -1;
		}
		
		if (list.size() > 0)
		{
			for (int i=0; i<list.size(); i++)
			{
				spam_data = list.get(i);
				
				String spamNumber = null;
				
				if(mModuleType == 0) // SMS
				{
					// Only digits are kept. Numbers are stored as keys with null values.
					spamNumber = Util.getNumbers(spam_data.get(SMSDBField.TR_PHONE));
				}
				
				if(mModuleType == 1) // MMS
				{
					spamNumber = Util.getNumbers(spam_data.get(MMSDBField.PHONE));
				}
				
				// 스팸 키값 리스트에 삽입
				gSpamList.put(spamNumber, null);
			}
		}
		
		sg.stop();
		
		mLogModule.info("update spam list. CNT=[{}] T=[{}] DBT=[{}]",
				""+list.size(), ""+sg.getRunningTime(), ""+mDBLogic.getRunningTime());
		
		mLastSpamReloadTime = System.currentTimeMillis();
		
		return 0;
	}
}
