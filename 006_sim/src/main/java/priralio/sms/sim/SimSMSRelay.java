/*
 * Accepts TCP clients on the port named by the port argument, reads each client's bind request and
 * starts one thread per session: line type "R" gets a receiver that pushes reports back, and any
 * other type gets a sender that accepts submits. Both kinds of session share mReport, keyed by
 * client id and then by message key, so a submit taken by one session becomes a report sent by the
 * other session of the same id.
 */
package priralio.sms.sim;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import bririvio.util.Util;

/**
 * 클라이언트 부하테스트를 위한 시뮬레이션 MT SMS relay.
 * 예: # java SimSMSRelay port=9512
 */
public class SimSMSRelay{
	public	Hashtable<String,Hashtable<String,Hashtable<String,String>>>mReport=	// mReport[id]
		new Hashtable<String,Hashtable<String,Hashtable<String,String>>>();			// [msgKey]
																			// [SN]
																			// [DSTADDR]
																			// [MOBILECOM]
																			// [RESULT]

	/**
	 * 접속을 받아 세션별로 distributor에 넘긴다
	 */
	public void execute(Hashtable<String,String>ht_args)throws Exception{
		int port=Util.atoi(ht_args.get("port"));
		ServerSocket server_socket=new ServerSocket(port);
		Socket sock=null;
		Util.log(getClass().getSimpleName()+" starts. with port=["+port+"]");
		while(true){
			sock=server_socket.accept();
			if(null==sock)return;
			distributor(sock);
		}
	}
	/**
	 * Synchronized so that two sessions binding with the same id at the same moment get the same
	 * table, instead of each creating and storing its own.
	 */
	public	synchronized 
	Hashtable<String,Hashtable<String,String>>getReport(String id){
		Hashtable<String,Hashtable<String,String>>report=null;
		if(null==(report=mReport.get(id))){
			report=new Hashtable<String,Hashtable<String,String>>();
			mReport.put(id,report);
		}
		return report;
	}
	/**
	 * Runs on the accept thread, so the next client is not accepted until this bind handshake
	 * ends; a first message of any type other than 10 drops the connection without a reply.
	 */
	void distributor(Socket sock)throws Exception{
		LGUSMSPacket	net=null;
		int	type=0;
		String session_type="";	// R,S
		String id="";
		Map<String,String>response=null;

		net=new LGUSMSPacket(sock);
		type=net.waitMessage();
		if(10!=type){	// bind request
			Util.llog("[ERROR] invalid header type=["+type+"] err=["+net.getErrMsg()+"]");
			return;
		}
		session_type=net.getString(LGUSMS.LINE_TYPE);
		id=net.getString(LGUSMS.ID);
		response=new HashMap<String,String>();
		response.put(LGUSMS.RESULT,"0");	// success
		net.send(11,response);	// bind response
		if("R".equals(session_type))
			new Thread(new SimSMSRelayReceiver(this,id,net)).start();
		else	new Thread(new SimSMSRelaySender(this,id,net)).start();
	}
	/**
	 * entry point
	 */
	public static void main(String[] args){
		try{ new SimSMSRelay().execute(Util.parseArguments(args)); }
		catch(Exception e){ e.printStackTrace();};
	}
}
