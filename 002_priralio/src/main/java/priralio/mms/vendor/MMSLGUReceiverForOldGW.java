/*
 * Receives delivery reports from an old LGU+ MMS gateway over one socket, and does so only until
 * the date configured in ConfigInfo.MMS_IMMIGRATION_ENDDATE. The constructor builds the packet
 * client from the session's IP and port and parses that date. doAbnormalForPacket opens the
 * socket, binds, and checks the bind reply and its result code. doNormal then waits for one
 * message per call: reports go through doNormalReport to updateResult and are acknowledged, and
 * idle timeouts trigger a DB check or a ping. Once the end date has passed, the receiver requests
 * its own stop.
 */
package priralio.mms.vendor;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.mms.api.imo.LGUIMOMMSField;
import priralio.mms.api.imo.LGUIMOMMSPacket;

import bririvio.util.Timex;
import bririvio.util.Util;

public class MMSLGUReceiverForOldGW extends Receiver
{
	/**
	 * Epoch millis of the configured end date. If doNormal runs while this is non-positive, its
	 * first check stops the receiver at once.
	 */
	long mTimeToDie = 0;
	LGUIMOMMSPacket mNet = null;
	
	public MMSLGUReceiverForOldGW(SessionBean session , int module_type)
	{
		super(session , module_type);
		mClassId = "LGU";
		
		mNet = new LGUIMOMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		
		// reports from the old gateway are accepted only until mms.immigration.enddate
		mTimeToDie = Timex.toMillis(ConfigInfo.MMS_IMMIGRATION_ENDDATE, "yyyyMMdd");
		// A non-positive value means the date did not parse, and returning here skips
		// setStatus(PREPARATION).
		if(mTimeToDie <= 0)
		{
			Log.getLogx("sys").warn("mms.immigration.enddate is invalid format. it must be yyyyMMdd");
			
			return ;
		}
		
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
		if(System.currentTimeMillis() > mTimeToDie)
		{
			Log.getLogx("sys").info("exceed date to receive report from OLD MMS system.");
			Log.getLogx("sys").info("you can disable immigration to set 'unuse' on immigration field in config.");
			
			setStatus(REQUEST_STOP);
			
			return ;			
		}
		// The reply decides the branch: "4" is handled as a report and "7" is logged as a pong.
		// ERROR_TIMEOUT means an idle wait, and any other value drops the session to ABNORMAL.
		String s_res = mNet.waitMessage();
		
		if("4".equals(s_res))
		{
			doNormalReport();					
		}		
		else if("7".equals(s_res))
		{
			mLogModule.info("PONG T=[RECV] U=[{}]" , mSession.getId());
			
		}
		else if("ERROR_TIMEOUT".equals(s_res))
		{
			// The DB connection is probed only after more than 5 s without DB activity, so idle
			// timeouts do not hit the DB on every cycle.
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 5000)
			{
				if(mDBLogic.checkConnection() == false)
				{
					Log.getLogx("sys").error("[MV-1001]can't check db connection. err=[{}]" , mDBLogic.getErrMsg());
					
					setStatus(ABNORMAL);
				}
			}
			
			// Pings when the socket has been idle for longer than mSocketTimeout minus 2 s. For
			// example, with mSocketTimeout 30000 a ping goes out after 28000 ms idle.
			if(System.currentTimeMillis() - mNet.getLastUsedTime() > mSocketTimeout - 2000)
			{
				mNet.Ping();
				
				mLogModule.info("PING T=[RECV] U=[{}]" , mSession.getId());
			}				
		}
		else
		{
			Log.getLogx("sys").info("CLOSE D=[{}] TYPE=[{}] ERR=[{}]" , mSession , s_res , mNet.getErrMsg());
			
			setStatus(ABNORMAL);
		}		
	}

	/**
	 * Returns 1 when connected, -1 when the socket or bind request fails, -2 when the reply is not
	 * "1", and -30 when auth is refused. Bind and auth failures also record a status with the
	 * reconnection manager, but a socket failure does not.
	 */
	public int doAbnormalForPacket()
	{
		if(!mNet.makeSocket())
		{
			Log.getLogx("sys").error("[MV-2001]can't make socket. err=[{}]" , mNet.getErrMsg());
			
			return -1;
		}
		
		if(!mNet.BindReq(mSession.getId(), mSession.getNPwd()))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");			
			
			Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ Old MMS Server with=[{}]. err=[{}]" , mSession , mNet.getErrMsg());
			
			return -1;			
		}
		
		String s_res = mNet.waitMessage();
		
		if(!"1".equals(s_res))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			
			Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ Old MMS Server with=[{}]. err=[{}]" , mSession , "no bind response. res=[" + s_res + "] err=[" + getErrMsg() + "]");
			
			return -2;
		}
		
		// A result of "0" means the login was accepted. Any other code is looked up under
		// descriptor group "b" for the log.
		if(!"0".equals(mNet.getString(LGUIMOMMSField.Result)))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			
			Log.getLogx("sys").error("[MV-2001]can't auth to LGU+ Old MMS Server with=[{}]. code=[{}] desc=[{}]" , mSession , mNet.getString(LGUIMOMMSField.Result) , ResourceManager.getResultDescriptor(mModuleName).getDescription("b", mNet.getString(LGUIMOMMSField.Result)));
			
			
			return -30;
		}
		
		// Later waits in doNormal use this 10 s limit.
		mNet.setSoTimeOut(10000); //10초 타임아웃.
		
		Log.getLogx("sys").info(getName() + "=[{}] is connected to LGU+ Old MMS Server" , mSession);		

		return 1;
	}

	void doNormalReport()
	{
		int n_res = -1;		
		
		String phone = mNet.getString(LGUIMOMMSField.Phone);			
		String msgkey = mNet.getString(LGUIMOMMSField.MsgSeq);
		String code = mNet.getString(LGUIMOMMSField.Result);
		String telco = mNet.getString(LGUIMOMMSField.Telecom);
		String donedate = mNet.getString(LGUIMOMMSField.DoneDate);
		
		// A done date that Timex.toMillis14 turns into less than 1000 is passed on as null instead
		// of as raw text.
		if(Timex.toMillis14(donedate) < 1000)
			donedate = null;
		
		// The gateway's result code is mapped through the code table kept under class id "LGU".
		code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);
		
		mLogModule.info("RPT_OLD K=[{}] DA=[{}] R=[{}] RD=[{}] TC=[{}]" ,msgkey, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, phone) , code, donedate ,telco);
		
		// LGU+의 레포트 키를 정보와 맞춤.
		String converted_key = null;
		// The key becomes its numeric value as a string, so leading zeros drop: digits "00123"
		// become "123". A value of zero or no digits leaves the key null.
		if(Util.atoi(Util.getNumbers(msgkey)) > 0)
			converted_key = "" + Util.atoi(Util.getNumbers(msgkey));
		
		// The array order (code, done date, telco, key, phone) is what updateResult receives. A
		// negative result means the update failed, and a non-negative one is logged as UC.
		n_res = updateResult(new String[]{code, donedate , telco , converted_key,  phone});		
		
		if(n_res < 0) 
		{
			// A failed update is acknowledged with "1" and the session goes ABNORMAL. Success
			// sends "1000".
			mNet.ReportRes("1");
			
			mLogModule.info("RAK_OLD K=[{}] DA=[{}] R=[{}]" ,msgkey, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, phone) , 1);
			
			setStatus(ABNORMAL);
		}		
		else
		{
			mNet.ReportRes("1000");
			
			mLogModule.info("RAK_OLD K=[{}] DA=[{}] R=[{}] UC=[{}] T=[{}]" ,msgkey, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, phone) , 0 , n_res , mDBLogic.getRunningTime());			
		}		
	}
}
