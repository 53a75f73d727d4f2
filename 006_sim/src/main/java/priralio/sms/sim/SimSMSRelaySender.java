/*
 * Runs one send session that loops on incoming messages. For each type 12 submit it builds a fake
 * delivery report, stores it in the table shared with the client's receive sessions, and replies
 * with a type 13 ack carrying result "0". Pings of type 100 are answered with type 100 and result
 * "1". Any other type except the -100 idle case stops the loop and closes the connection. Result
 * codes and carriers come from rotating through fixed lists.
 */
package priralio.sms.sim;

import java.util.HashMap;
import java.util.Hashtable;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import bririvio.log.Logx;
import bririvio.util.SpeedGun;

class SimSMSRelaySender implements Runnable {
	SimSMSRelay	relay=null;
	String 	mID="";
	Hashtable<String,Hashtable<String,String>>
		mReports=null;	// not null
	LGUSMSPacket	mNet=null;
	Logx	mLog=null;
	public	SimSMSRelaySender(SimSMSRelay relay,String id,LGUSMSPacket net){
		this.relay=relay;
		mID=id;
		mNet=net;
		mLog=new Logx(".",mID+"-SEND","[HH:mm:ss:SSS]");
		mLog.info(getClass().getSimpleName()+" starts. id=["+mID+"]");
		// Taken once here, so this session writes into the same table that getReport hands to
		// receive sessions of this id.
		mReports=relay.getReport(mID);
	}
	@Override
	public void run(){
		boolean is_running=true;
		int	type=0;
		SpeedGun sg=new SpeedGun();
		Hashtable<String,String> report=null;
		boolean b_res=false;
		while(true){
			if(!is_running){
				mNet.close();
				return;
			}
			type=mNet.waitMessage();
			switch(type){
				case 12:	// submit request
					handleSubmitReq();
					break;
				case -100:	// no req for 2-mins
					if(System.currentTimeMillis()-mNet.getLastUsedTime()>2*1*60*1000){
						mLog.error("timeout err=[{}]. close()",new String[]{mNet.getErrMsg()});
						mNet.close();
					}
					break;
				case 100:
					report=new Hashtable<String,String>();
					report.put(LGUSMS.RESULT,"1");
					mLog.info("Relay PING T=[SEND] U=[{}]",new String[]{mID});
					b_res=mNet.send(100,report);
					if(!b_res){ mLog.error("can't pong. err=[{}]",new String[]{mNet.getErrMsg()}); }
					else	mLog.info("Relay PONG T=[SEND] U=[{}]",new String[]{mID});
					break;
				default:
					mLog.info("[WARN] invalid type=["+type+"] err=["+mNet.getErrMsg()+"]");
					is_running=false;
			}
		}
	}
	String[] mCodeList={"06","07","14","99"};
	/**
	 * Static, so the rotation position is shared by all sender sessions: consecutive submits from
	 * any session take the next code.
	 */
	static int mCodeListPos=0;
	String[] mTelcoList={"SKT","KTF","LGT"};
	static int mTelcoListPos=0;
	static int seed=0;
	String getRandomResult(){	// 목록을 차례로 돌며 반환
		// The reset plus the modulo keep the index in range: at position 3 it returns "99" and
		// moves to 4, and the next call resets to 0 and returns "06".
		if(mCodeListPos==mCodeList.length)mCodeListPos=0;
		return mCodeList[(mCodeListPos++)%mCodeList.length];
	}
	String getRandomTelco(){	// 목록을 차례로 돌며 반환
		if(mTelcoListPos==mTelcoList.length)mTelcoListPos=0;
		return mTelcoList[(mTelcoListPos++)%mTelcoList.length];
	}
	int handleSubmitReq(){
		int	n_res=0;
		Hashtable<String,String> report=null;
		String	msg_key=mNet.getString(LGUSMS.SN);
		String	orgaddr=mNet.getString(LGUSMS.ORGADDR,true);	// ARREO keys hold NULs
		mLog.info("DLV K=["+msg_key+"]");

		// insert report
		report=new Hashtable<String,String>();
		report.put(LGUSMS.SN,msg_key);
		report.put(LGUSMS.DSTADDR,mNet.getString(LGUSMS.DSTADDR));
		report.put(LGUSMS.RESULT,getRandomResult());
		report.put(LGUSMS.MOBILECOM,getRandomTelco());
		report.put(LGUSMS.ORGADDR,orgaddr);
		report.put(LGUSMS.DELIVERTIME,String.valueOf(System.currentTimeMillis()/1000));	// epoch seconds
		// Keyed by the submit's SN, so a repeated SN replaces a report that the receive session
		// has not yet sent.
		mReports.put(msg_key,report);
		// send deliver-ack
		HashMap<String,String> deliver_ack=new HashMap<String,String>();
		deliver_ack.put(LGUSMS.DSTADDR,mNet.getString(LGUSMS.DSTADDR));
		deliver_ack.put(LGUSMS.ORGADDR,orgaddr);
		deliver_ack.put(LGUSMS.SN,msg_key);
		deliver_ack.put(LGUSMS.RESULT,"0");
		mNet.send(13,deliver_ack);
		mLog.info("DAK K=["+msg_key+"]");
		return n_res;
	}
}
