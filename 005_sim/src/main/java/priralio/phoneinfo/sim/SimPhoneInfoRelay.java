/*
 * Runs a TCP server that takes connections one at a time. For each connection it reads an opening
 * message and checks its id. It then replies with a type 1 message whose result is "0" and hands
 * the connection to a SimPhoneInfoRelayHandler on its own thread. The port and the two result
 * codes come from the command-line arguments. Pending reports are kept per id in mReport, and the
 * handler threads reach them through getReport.
 */
package priralio.phoneinfo.sim;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import priralio.phoneinfo.api.PIField;
import priralio.phoneinfo.api.PIPacket;

import bririvio.util.Util;

public class SimPhoneInfoRelay
{
	public Hashtable<String, String> mData = new Hashtable<String, String>();
	/**
	 * Maps each id to its pending reports keyed by serial number, so handlers for the same id
	 * share one queue.
	 */
	public Hashtable<String, Hashtable<String, Hashtable<String, String>>> mReport = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();

	public void execute(int port, String dakRslt, String rptRslt) throws Exception
	{
		ServerSocket server_socket = new ServerSocket(port);
		Socket sock = null;
		
		Util.log(this.getClass().getSimpleName() + " starts. with port=[" + port + "]");
		
		while(true)
		{
			sock = server_socket.accept();
			if(sock == null)
				break;
			distributor(sock, dakRslt, rptRslt);
		}
	}
	/**
	 * Creates and stores an empty table on the first request for an id. It is synchronized so that
	 * concurrent handlers asking for the same new id get one shared table.
	 */
	public synchronized Hashtable<String, Hashtable<String, String>> getReport(String id)
	{
		Hashtable<String, Hashtable<String, String>> report = mReport.get(id);
		if(report == null)
		{
			report = new Hashtable<String, Hashtable<String, String>>();
			mReport.put( id, report );
		}
		return report;
	}
	void distributor(Socket sock, String dakRslt, String rptRslt) throws Exception
	{
		PIPacket mNet = null;
		mNet = new PIPacket(sock);
		int n_res = mNet.waitMessage();
		if(n_res != 0)
		{
			Util.llog("[ERROR] invalid header type=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
			mNet.close();
			return;
		}
		String id = mNet.getString(PIField.ID);
		if(!isInsideWorkDir(id))
		{
			Util.llog("[ERROR] invalid id=[" + id + "]");
			mNet.close();
			return;
		}
		// mData is reused for every accepted connection, so it is cleared before the reply is
		// built.
		mData.clear();
		mData.put(PIField.RESULT, "0");
		mNet.send(1, mData);
				
		Util.llog("id = " + id);		
		new Thread(new SimPhoneInfoRelayHandler(this, id, mNet, dakRslt, rptRslt)).start();
	}
	
	/**
	 * Accepts a name only when its canonical form lies strictly below the working directory, e.g.
	 * "a/b" passes but "." and "../x" do not.
	 */
	private static boolean isInsideWorkDir(String name) throws IOException
	{
		if(name == null)
			return true;
		File base = new File(".").getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}
	
	static public void main(String [] args)
	{
		try
		{
			int PORT=Util.atoi(Util.parseArguments(args).get("port"));
			String DAK_RSLT=Util.parseArguments(args).get("dak_rslt");
			String RPT_RSLT=Util.parseArguments(args).get("rpt_rslt");
			Util.llog("DAK_RSLT=[{}], RPT_RSLT=[{}]", new String[]{DAK_RSLT, RPT_RSLT});
			new SimPhoneInfoRelay().execute(PORT, DAK_RSLT, RPT_RSLT);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
}
