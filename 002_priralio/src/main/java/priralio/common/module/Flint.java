package priralio.common.module;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;
import priralio.common.util.XmlFileReader;

import bririvio.log.Logx;
import bririvio.util.Timex;

/**
 * Base for module launchers. Sets the logger and reads session.xml for the module type.
 */
public abstract class Flint
{
	protected static final String SENDER   = "Sender";     // 샌더
	protected static final String RECEIVER = "Receiver";   // 리시버

	protected int mModuleType = 6;              // 모듈 Type
	protected String mModuleName = "";          // 모듈 명
	
	protected boolean mIsBatch = false;         // Batch DB 를 쓸지 여부
	
	protected ArrayList<String> mListKey = null;
	protected Logx mLogModule = null;    // 로거
	
	protected Hashtable<String, SessionBean> mHtSession = null;    // 세션
	
	public StatexManager mStatexManager; // 스레드 객체 매니저
	
	/**
	 * 생성자
	 * 
	 * @param module_type 모듈 타입
	 * @param statex_manager
	 */
	public Flint(int module_type, StatexManager statex_manager)
	{
		// 모듈 Type
		mModuleType = module_type;
		
		// 모듈 명
		mModuleName = ModuleDef.convertTypeToName(module_type);
		
		// 스레드 매니저
		mStatexManager = statex_manager;
		
		// 로거 인스턴스 구함
		switch (mModuleType)
		{
			// Type 3 and unknown types leave mLogModule null.
			case 0: // SMS
				mLogModule = Log.getLogx("sms");
				break;
			case 1: // MMS
                mLogModule = Log.getLogx("mms");
				break;
			case 2: // PI
				mLogModule = Log.getLogx("pi");
				break;
            case 4: // URLPLUS
                mLogModule = Log.getLogx("urlplus");
                break;
            case 5: // MMSPLUS
                mLogModule = Log.getLogx("mmsplus");
                break;
			default:
				break;
		}
		
        // The session section is chosen by the upper-cased module name and may be null if reading
        // fails.
        mHtSession = XmlFileReader.getSession(ConfigInfo.HOME_DIR + "/conf/session.xml", mModuleName.toUpperCase());
	}
	
    /**
     * 생성자 함수를 던짐
     * @param class_name
     * @return Constructor
     */
	public Constructor getConstructor(String class_name)
	{
		try
		{
			//Constructor 생성
			Class class_definition = Class.forName(class_name);
			Class[] class_args = new Class[]{//매개변수 타입
				SessionBean.class, int.class};
			Constructor constructor = class_definition.getConstructor(class_args);
			return constructor;
		}catch(Exception e)
		{
			return null;
		}
	}
	
	/**
     * Collector 생성 및 시작
     */
	public void launchCollector()
	{
		// Needs the Sender and DlvUpdater statexes registered first. Otherwise the Collector
		// receives null.
		Collector collector = new Collector((Hashtable)mStatexManager.getStatexs(StatexManager.SENDER),
				(DlvUpdater)mStatexManager.getStatex().get(StatexManager.DLVUPDATER), mModuleType);

		// 리스트에 Collector 객체를 넣어 관리함
		mStatexManager.put(StatexManager.COLLECTOR + "-" + Timex.toFormat14(), collector, mModuleName);
	}
	
	/**
     * Carer 생성 및 시작
     */
	public void launchCarer()
	{
		Carer carer = new Carer(mModuleType);
		
		// 리스트에 Carer 객체를 넣어 관리함
		mStatexManager.put(StatexManager.CARER + "-" + Timex.toFormat14(), carer, mModuleName);
	}
	
	/**
     * Updater 생성 및 시작
     */
	public void launchDlvUpdater()
	{
		// Should be launched before launchCollector, because the Collector looks up the DLVUPDATER
		// statex.
		DlvUpdater dlvUpdater = new DlvUpdater(
				(Hashtable)mStatexManager.getStatexs(StatexManager.SENDER), mModuleType);
		
		// 리스트에 Updater 객체를 넣어 관리함
		mStatexManager.put(StatexManager.DLVUPDATER + "-" + Timex.toFormat14(), dlvUpdater, mModuleName);
	}
	

    /**
     * Updater 생성 및 시작
     */
    public void launchRptUpdater()
    {
        RptUpdater rptUpdater = new RptUpdater(mModuleType);
        
        // 리스트에 Updater 객체를 넣어 관리함
        mStatexManager.put(StatexManager.RPTUPDATER + "-" + Timex.toFormat14(), rptUpdater, mModuleName);
    }
}
