package priralio.sms.vendor;

import java.util.Map;

import priralio.common.module.Sender;
import priralio.common.util.SessionBean;

import bririvio.net.Net;
import bririvio.util.Util;

/**
 * Sender for the extended SMS hub link; every service, ack and ping hook only logs and reports 0,
 * so no data is sent. The reconnect hook reports 1, its part of the sum that makes the sender ready.
 */
public class SMSHubExtendSender extends Sender {
	Net	mNet	= null;
	
	public SMSHubExtendSender(SessionBean session, int module_type) {
		super(session, module_type);
		mClassId = mSession.getClassId();
		
		mNet = new Net(mSession.getIp(), Util.atoi(mSession.getPort()));
		setStatus(PREPARATION);
	}

	@Override
	public void doNormalService(Map<String, String> db_data) {
		mLogModule.info("SMSHubExtendSender doNormalService");
	}

	@Override
	public int checkDeliverAck() {
		mLogModule.info("SMSHubExtendSender checkDeliverAck");
		return 0;
	}

	@Override
	public int doPingPong() {
		mLogModule.info("SMSHubExtendSender doPingPong");
		return 0;
	}

	@Override
	public int doAbnormalForPacket() {
		mLogModule.info("SMSHubExtendSender doAbnormalForPacket");
		
		return 1;
	}

	@Override
	public void preparation() {
	}

	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	@Override
	public boolean isConnected() {
		// Connection state comes from the socket alone, since this sender never binds.
		return mNet.isConnected();
	}

	@Override
	public void close(){
		mNet.close();
	}
  
}
