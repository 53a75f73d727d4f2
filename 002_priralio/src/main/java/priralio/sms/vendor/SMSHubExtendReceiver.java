/*
 * Keeps a receiver slot for the extended hub link without reading any data. The constructor builds
 * a Net for the session's ip and port and sets PREPARATION. The reconnect hook only opens that
 * socket, and idle time and close both go through the same Net.
 */
package priralio.sms.vendor;

import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;

import bririvio.net.Net;
import bririvio.util.Util;

public class SMSHubExtendReceiver extends Receiver {
	Net	mNet = null;
	
	public SMSHubExtendReceiver(SessionBean session, int module_type) {
		super(session, module_type);
		mClassId = mSession.getClassId();
		
		mNet	= new Net(mSession.getIp(), Util.atoi(mSession.getPort()));
		setStatus(PREPARATION);
	}

	@Override
	public void preparation() {
	}

	@Override
	public void doNormal() {
		int n_res	= -1;
		
		mLogModule.info("SMSHubExtendReceiver doNormal");
		// Nothing is read, so each call simply blocks for one second before returning.
		Util.sleep(1000);
	}

	@Override
	public int doAbnormalForPacket() {
		// On socket failure it records E_SOCKET_MAKE_FAIL for reconnection and returns -1; on
		// success it returns 1, with no bind exchange.
		if(!mNet.makeSocket()){
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			Log.getLogx("sys").error("[SV-2001]can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}
		
		mLogModule.info("SMSHubExtendReceiver doAbnormalForPacket");
		
		return 1;
	}

	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	@Override
	public void close() {
		mNet.close();
	}
}
