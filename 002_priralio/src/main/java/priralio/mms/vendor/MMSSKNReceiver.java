/*
 * Receives MMS delivery reports from an SKN server over one socket and records them through
 * updateResult. doAbnormalForPacket reconnects and authenticates as a report line with protocol
 * version "SMGP/2.0.5". doNormal waits at most about one second per call and then dispatches on
 * the reply type. Idle replies trigger a ping after 20 s without socket traffic and a DB check
 * after 2 s without DB activity. Any unrecognised reply marks the session ABNORMAL so that it gets
 * reconnected.
 */
package priralio.mms.vendor;

import priralio.common.api.skn.SKNMMSField;
import priralio.common.api.skn.SKNMMSPacket;
import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;

import bririvio.util.Timex;
import bririvio.util.Util;

/** SKN MMS Server용 결과 수신 모듈
 */
public class MMSSKNReceiver extends Receiver
{
	SKNMMSPacket mNet = null;
	
	public MMSSKNReceiver(SessionBean session , int module_type)
	{
		super(session , module_type);
		
		mClassId = "SKN";
		
		mNet = new SKNMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		
		setStatus(PREPARATION);
	}
	
	public void close()
	{
		mNet.close();
	}
	
	public long getLastUsedTime()
	{
		return mNet.getLastUsedTime();
	}

	public void preparation()
	{
	}

	public void doNormal()
	{
		// This runs on every cycle and overrides the 10 s limit set after auth, so an empty wait
		// returns within about a second.
		mNet.setSoTimeOut(1000); //1초 타임아웃.
		
		String s_res = mNet.waitMessage();
		
		if("REPORT".equals(s_res))
		{
			doNormalReport();					
		}		
		else if("PONG".equals(s_res))
		{
			mLogModule.info("PONG T=[RECV] U=[{}]" , mSession.getId());
		}
		else if("400".equals(s_res))
		{
			if(System.currentTimeMillis() - mNet.getLastUsedTime() > 20000)
			{
				mNet.Ping("PING");
				
				mLogModule.info("PING T=[RECV] U=[{}]" , mSession.getId());
			}
			
			// A failed DB check sets ABNORMAL without logging an error.
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000)
			{
				if(mDBLogic.checkConnection() == false)
					setStatus(ABNORMAL);							
			}		
		}	
		else if("ERR_NODATA".equals(s_res))
		{
			if(System.currentTimeMillis() - mNet.getLastUsedTime() > 20000)
			{
				mNet.Ping("PING");
				
				mLogModule.info("PING T=[RECV] U=[{}]" , mSession.getId());
			}
			
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000)
			{
				if(mDBLogic.checkConnection() == false)
					setStatus(ABNORMAL);							
			}
		}
		else
		{
			Log.getLogx("sys").info("CLOSE D=[{}] TYPE=[{}] ERR=[{}]" , mSession , s_res , mNet.getErrMsg());
			
			setStatus(ABNORMAL);
		}		
	}

	public int doAbnormalForPacket()
	{
		// Closing first means every retry starts from a fresh socket.
		mNet.close();
		
		if(!mNet.makeSocket(0))
		{
			Log.getLogx("sys").error("[MV-2001]can't make socket. err=[{}]" , mNet.getErrMsg());
			
			return -1;
		}
		
		//SKN MMS
		String rVersion = "SMGP/2.0.5";
		String isRptLine = "Y";
		
		// A negative Auth result is a failure. The method then returns -1, the same code as a
		// socket failure.
		if(mNet.Auth(mSession.getId(), mSession.getNPwd(), isRptLine, rVersion) < 0)
		{
			Log.getLogx("sys").error("[MV-2001]can't connect to SKN MMS Server with=[{}]. err=[{}]" , mSession , mNet.getErrMsg());
			
			return -1;
		}
		else
		{
			mNet.setSoTimeOut(10000); //10초 타임아웃.
			
			Log.getLogx("sys").info(this.getClass().getSimpleName() + "=[{}] is connected to SKN MMS Server" , mSession);
		}
		
		return 1;
	}

	/**
	 * Unlike the LGU receiver, the key is passed to updateResult unchanged, and rsltMsg is only
	 * written to the log.
	 */
	void doNormalReport()
	{
		int n_res = -1;		
		
		String msgkey = mNet.getString(SKNMMSField.KEY);
		String code = mNet.getString(SKNMMSField.CODE);
		String donedate = mNet.getString(SKNMMSField.DATE);
		String rsltMsg = mNet.getString(SKNMMSField.DATA);
		String telco = mNet.getString(SKNMMSField.NET);
		String phone = mNet.getString(SKNMMSField.RECEIVERNUM);
		
		if(Timex.toMillis14(donedate) < 1000)
			donedate = null;
		
		code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);
		
		mLogModule.info("RPT U=[{}] K=[{}] R=[{}] RD=[{}] TC=[{}]" ,mSession.getId(), msgkey, code, donedate ,telco);
		
		n_res = updateResult(new String[]{code, donedate , telco , msgkey ,phone});				
		
		// Each acknowledgement echoes msgkey. A failed update sends "400" and sets ABNORMAL, and
		// success sends "100".
		if(n_res < 0) 
		{
			mNet.ReportRes(msgkey, "400", null);
			
			mLogModule.info("RAK U=[{}] K=[{}]  R=[{}] T=[{}]" ,mSession.getId() , msgkey , "400" , mDBLogic.getRunningTime());
			
			setStatus(ABNORMAL);
		}		
		else
		{
			mNet.ReportRes(msgkey, "100",  null);
			
			mLogModule.info("RAK U=[{}] K=[{}] R=[{}] D=[{}] T=[{}]" ,mSession.getId() ,msgkey , code , rsltMsg ,mDBLogic.getRunningTime());			
		}		
	}
}
