/*
 * Runs one receive session: it drains the reports that sender sessions of the same id stored in
 * the shared table, sending each as a type 14 message and then reading one reply. When no report
 * is pending it just waits for a message and answers pings, so acks and keepalives are handled in
 * both states. A negative result from either path ends the loop and closes the connection.
 */
package priralio.sms.sim;

import java.util.Enumeration;
import java.util.Hashtable;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import bririvio.log.Logx;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

/** 
 * MT receive 세션: 쌓인 리포트를 클라이언트로 보내고 ACK와 PING을 처리한다
 */
class SimSMSRelayReceiver implements Runnable {
	SimSMSRelay	relay=null;
	String 	mID="";
	Hashtable<String,Hashtable<String,String>>
		mReports=null;	// not null
	LGUSMSPacket	mNet=null;
	Logx	mLog=null;
	public	SimSMSRelayReceiver(SimSMSRelay	relay,String id,LGUSMSPacket net){
		this.relay=relay;
		mID=id;
		mNet=net;
		mLog=new Logx(".",mID+"-RECV","[HH:mm:ss:SSS]");
		mLog.info(getClass().getSimpleName()+" starts. id=["+mID+"]");
	}
	@Override
	public void run(){
		int res=0;
		// Waits 3000 ms before taking the shared table for this id.
		Util.sleep(3000);
		if(null==(mReports=relay.getReport(mID))){
			mLog.warn("unregistered id=[{}]",new String[]{mID});
			mNet.close();
			return;
		}
		while(true){
			res=mReports.size()<=0?handleAck():burstReports();
			if(res<0)break;
		}
		mNet.close();
	}
	int burstReports(){
		int n_res=0;
		Enumeration<String>	keys=mReports.keys();
		String	key="";
		Hashtable<String,String>	report=null;
		while(keys.hasMoreElements()){
			key=keys.nextElement();
			report=mReports.get(key);
			// Kept so that handleAck can tag the ack it reads with the serial number of the report
			// just sent.
			mLastSentKey=report.get(LGUSMS.SN);
			mLog.info("RPT K=[{}] D=[{}] T=[{}] R=[{}]",
					new String[]{mLastSentKey,report.get(LGUSMS.DSTADDR),
					report.get(LGUSMS.MOBILECOM),report.get(LGUSMS.RESULT)});
			mNet.send(14,report);
			// Removed before the reply is read, so each report is sent once even if no ack
			// arrives.
			mReports.remove(key);
			n_res=handleAck();
			if(n_res!=2)break;
		}
		return n_res;
	}

	SpeedGun sg=new SpeedGun();
	String	mLastSentKey="";
	/**
	 * 0: 계속, -1: 잘못된 메시지로 세션 종료
	 */
	int handleAck(){
		int	type=mNet.waitMessage();
		Hashtable<String,String> report=null;
		boolean b_res=false;
		switch(type){
			case 5:
			case 15:
			case 25:
				mLog.info("RAK K=[{}] R=[{}]",new String[]{mLastSentKey,mNet.getString(LGUSMS.RESULT)});
				break;
			case 100:
				report=new Hashtable<String,String>();
				report.put(LGUSMS.RESULT,"1");
				mLog.info("Relay PING T=[RECV] U=[{}]",new String[]{mID});
				b_res=mNet.send(100,report);
				if(!b_res){ mLog.error("can't pong. err=[{}]",new String[]{mNet.getErrMsg()}); }
				else	mLog.info("Relay PONG T=[RECV] U=[{}]",new String[]{mID});
				break;
			case -100:	// no reply for 2-mins
				// 2*1*60*1000 is 120000 ms; the connection is closed only if it has been idle
				// longer than that, otherwise the caller's loop simply waits again.
				if(System.currentTimeMillis()-mNet.getLastUsedTime()>2*1*60*1000){
					mLog.error("timeout err=[{}]. close()",new String[]{mNet.getErrMsg()});
					mNet.close();
				}
				break;
			default:
				mLog.info("[WARN] invalid type=["+type+"] err=["+mNet.getErrMsg()+"]");
				return -1;
		}
		return 0;
	}
}
