/*
 * Simulates the far end of a deliver-and-report exchange for one accepted connection and id. After
 * a 3-second pause it loops. While the id's shared queue is empty it waits for one message and
 * answers it; otherwise it sends queued reports. A deliver (type 2) gets a type 3 ack and is
 * queued when the ack result is "0". Each queued entry later goes out as a type 6 report. The loop
 * ends and the connection closes when a step returns a negative value.
 */
package priralio.phoneinfo.sim;

import java.util.Enumeration;
import java.util.Hashtable;

import priralio.phoneinfo.api.PIField;
import priralio.phoneinfo.api.PIPacket;

import bririvio.log.Log;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

class SimPhoneInfoRelayHandler  implements Runnable
{
	SimPhoneInfoRelay M = null;
	String mID = "";
	Hashtable<String, Hashtable<String, String>> mReports = null;
	Hashtable<String, String> mData = new Hashtable<String, String>();
	PIPacket mNet;
	
	Log mLog = null;
	String mDAK_Rslt = null;
	String mRPT_Rslt = null;

	
	public SimPhoneInfoRelayHandler(SimPhoneInfoRelay m, String id, PIPacket net, String dakRslt, String rptRslt)
	{
		M = m;
		mID = id;
		mNet = net;
		mDAK_Rslt = dakRslt;
		mRPT_Rslt = rptRslt;
		

		// Null or empty result codes default to "0", which also means every deliver is queued for
		// a report.
		if(mDAK_Rslt == null || "".equals(mDAK_Rslt))
			mDAK_Rslt = "0";
		if(mRPT_Rslt == null || "".equals(mRPT_Rslt))
			mRPT_Rslt = "0";
		Util.llog("mDAK_Rslt=[{}], mRPT_Rslt=[{}]", new String[]{mDAK_Rslt, mRPT_Rslt});
		

		mLog = new Log(".", mID, "", "[HH:mm:ss:SSS]");
		mLog.log(this.getClass().getSimpleName() + " starts. id=[" + mID + "]");
	}
	public void run()
	{
		Util.sleep(3000);
		
		mReports = M.getReport( mID );		
		if(mReports == null)
		{
			mLog.warning("unregistered id=[" + mID + "]");
			mNet.close(); return;
		}

		while(true)
		{
			int n_res;
			// Both branches return a handleAccept result, so one negative test covers them.
			if(mReports.size() <= 0)
				n_res = handleAccept();
			else
				n_res = burstReports();			
			if(n_res < 0)
				break;
		}
	
		Util.llog("\ufffd\ufffd\ufffd\ufffd \u016c\ufffd\ufffd\ufffd\ufffd");
		mNet.close();
	}	
	/**
	 * These lists fill report fields in rotation. Each position only grows and is taken modulo its
	 * list length, e.g. the fourth report uses telco index 3%3=0, "011".
	 */
	String [] mCodeList =	{"0", "1", "5", "20", "22"};
	int mCodeListPos = 0;
	String [] mSizeList =	{"320*240", "400*300", "512*384", "640*360", "640*480"};
	int mSizeListPos = 0;
	String [] mModelList =	{"AAAAA", "BBBBB", "CCCCC", "DDDDD", "EEEEE"};
	int mModelListPos = 0;
	String [] mTelcoList =	{"011", "016", "019"};
	int mTelcoListPos = 0;
	int burstReports()
	{
		int n_res = 0;
		Enumeration<String> keys = mReports.keys();
		Hashtable<String, String> report = null;
		while(keys.hasMoreElements())
		{
			String key = keys.nextElement();
			report = mReports.get(key);
						
			String deliverAckRslt = report.get(PIField.RESULT); //receipt code
			String deliverAckDstaddr = report.get(PIField.DSTADDR);
			String deliverAckSN = report.get(PIField.SN);
			
			mData.clear();
			mData.put(PIField.RESULT, mRPT_Rslt);
			mData.put(PIField.TEL, mTelcoList[ (mTelcoListPos++)%mTelcoList.length ]);
			mData.put(PIField.SIZE, mSizeList[ (mSizeListPos++)%mSizeList.length ]);
			mData.put(PIField.DSTADDR, deliverAckDstaddr);
			mData.put(PIField.SN, deliverAckSN);
			mData.put(PIField.MODEL, mModelList[ (mModelListPos++)%mModelList.length ]);
			// The agent stores these two flags of a report as well.
			mData.put(PIField.MMS_YN, "Y");
			mData.put(PIField.SMART_YN, "Y");
			
			mNet.send(6, mData);			
			// Each report is removed from the queue once sent, so it is never resent.
			mReports.remove(key);

			n_res = handleAccept();
			if(n_res != 2)
				break;
		}
		
		
		return n_res;
	}
	SpeedGun sg = new SpeedGun();
	String mLastSentKey = "";
	
	/**
	 * Maps the incoming message type to a status. A deliver returns handleDeliver's 0. Types 7,
	 * 100 and -100 return 1. Any other type is logged and returns -1, which ends run's loop.
	 */
	int handleAccept()
	{
		int n_res = mNet.waitMessage();
		
		if(n_res == 2)
		{
			return handleDeliver();
		}
		else if(n_res == 7)
		{
			mNet.getString( PIField.RESULT );
			return 1;
		}
		else if(n_res == 100)
		{
			handleLink();
			return 1;
		}
		else if(n_res == -100)
		{
			return 1;
		}
		mLog.log("[WARN] invalid type=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
		return -1;
	}
	int handleDeliver()
	{
		Hashtable<String, String> report = new Hashtable<String, String>();
		// The serial number, as text, is the queue key, so a repeated serial replaces its earlier
		// pending report.
		int sn = mNet.getInt( PIField.SN );
		String destaddr = mNet.getString( PIField.DSTADDR );

		mLog.log("DLV K=[" + sn + "] D=[" + destaddr + "]");
		// A deliver is acked (type 3) with the configured ack result, and queued for a report only
		// when that result is "0".
		report.put( PIField.RESULT, mDAK_Rslt );
		report.put( PIField.DSTADDR, destaddr );
		report.put( PIField.SN, sn+"" );
		if("0".equals(mDAK_Rslt))
		{
			mReports.put( sn+"", report );
		}
		mNet.send(3, report);
		
		mLog.log("DAK K=[" + sn + "]");
		
		
		return 0;
	}
	void handleLink()
	{
		// Stores the peer's result in mData; nothing is sent back from here.
		String rslt = mNet.getString( PIField.RESULT );
		
		mData.clear();
		mData.put(PIField.RESULT, rslt);
	}
}
