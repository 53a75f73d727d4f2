/*
 * Stand-in for the prepaid relay that JS mode (priralio.js.main.JSMain) talks to over the inner
 * protocol on YPacket. No such relay can be had here. It listens on 127.0.0.1 only and answers
 * binds (2010/2011) and links (2020/2021), takes delivers (2030/2031) while the account (id and
 * service) has a remaining count, lowering it by one each time and refusing with 4900 at zero,
 * and pushes one report (2040, acked by 2041) per taken deliver to the RECV session of the same
 * account. SMS reports carry the past two-digit SMS code 06 and an epoch-seconds date; MMS reports
 * carry 1000 and a yyyyMMddHHmmss date, as the agent's two receivers read them.
 *
 *   java stubs.js.JSRelay -port:7001[,7002...] [-remain:100]
 */
package stubs.js;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import stubs.Listener;

import bririvio.net.packet.YPacket;
import bririvio.util.Timex;
import bririvio.util.Util;

public class JSRelay
{
	int mRemain;
	List<ServerSocket> mServers = new ArrayList<ServerSocket>();
	Hashtable<String, Integer> mRemains = new Hashtable<String, Integer>();
	Hashtable<String, LinkedBlockingQueue<Map<String, String>>> mReports = new Hashtable<String, LinkedBlockingQueue<Map<String, String>>>();

	/** Port 0 takes a free port; see getPort. */
	public JSRelay(String ports, int remain) throws IOException
	{
		mRemain = remain;
		for(String port : ports.split(","))
			mServers.add(Listener.listen(Util.atoi(port)));
	}

	public int getPort()
	{
		return mServers.get(0).getLocalPort();
	}

	public void start()
	{
		for(ServerSocket server : mServers)
			Listener.accept(server, this::serve);
		Util.log("JSRelay listens on 127.0.0.1 {} with remaining count {}", mServers, mRemain);
	}

	public void close()
	{
		for(ServerSocket server : mServers)
			try { server.close(); } catch(IOException e) {}
	}

	/** Lowers the account's remaining count; -1 when it is already zero. */
	synchronized int take(String account)
	{
		Integer left = mRemains.get(account);
		if(left == null) left = mRemain;
		if(left <= 0) return -1;
		mRemains.put(account, left - 1);
		return left - 1;
	}

	synchronized LinkedBlockingQueue<Map<String, String>> reports(String key)
	{
		LinkedBlockingQueue<Map<String, String>> q = mReports.get(key);
		if(q == null) mReports.put(key, q = new LinkedBlockingQueue<Map<String, String>>());
		return q;
	}

	void serve(Socket sock)
	{
		YPacket<String> net = new YPacket<String>(sock);
		net.setReadBufferSize(2 * 1024 * 1024);
		net.setSoTimeOut(500);
		String id = "", service = "", account = "";
		boolean recv = false;
		LinkedBlockingQueue<Map<String, String>> reports = null;

		while(true)
		{
			String type = net.waitMessage();
			Map<String, String> out = new HashMap<String, String>();
			if(YPacket.NODATA.equals(type))
			{
				// The RECV session gets the reports queued by the SEND session of its id.
				Map<String, String> report;
				while(recv && (report = reports.poll()) != null)
				{
					if(net.Send("2040", report) < 0) { reports.add(report); break; }
					Util.log("RPT U=[{}] S=[{}] K=[{}] R=[{}]", id, service, report.get("CLI_KEY"), report.get("RSLT"));
				}
				continue;
			}
			if(type.startsWith(YPacket.ERROR_PREFIX))
				break;

			if("2010".equals(type))
			{
				id = net.getString("COM_ID");
				service = String.valueOf(net.getString("SERVICE_TYPE")).toUpperCase();
				recv = "RECV".equals(net.getString("SESSION_TYPE"));
				account = id + "/" + service;
				reports = reports(account);
				out.put("RSLT", "1000");
				net.Send("2011", out);
				Util.log("BIND U=[{}] S=[{}] T=[{}]", id, service, net.getString("SESSION_TYPE"));
			}
			else if("2020".equals(type))
			{
				out.put("RSLT", "1000");
				net.Send("2021", out);
			}
			else if("2030".equals(type))
			{
				String key = net.getString("CLI_KEY");
				int left = take(account);
				out.put("CLI_KEY", key);
				out.put("REMAIN_CNT", String.valueOf(Math.max(left, 0)));
				if(left < 0)
				{
					out.put("RSLT", "4900");
					out.put("DESC", "no remaining count");
				}
				else
				{
					out.put("RSLT", "1000");
					Map<String, String> report = new HashMap<String, String>();
					report.put("CLI_KEY", key);
					report.put("DSTADDR", net.getString("DSTADDR"));
					report.put("NET", "LGT");
					boolean sms = "SMS".equals(service);
					report.put("RSLT", sms ? "06" : "1000");
					report.put("RSLTDATE", sms ? String.valueOf(System.currentTimeMillis() / 1000) : Timex.toFormat14());
					reports.add(report);
				}
				net.Send("2031", out);
				Util.log("DLV U=[{}] S=[{}] K=[{}] files=[{}] R=[{}] C=[{}]", id, service, key, net.getFiles().size(), out.get("RSLT"), out.get("REMAIN_CNT"));
			}
			else if("2041".equals(type))
				Util.log("RAK U=[{}] K=[{}] R=[{}]", id, net.getString("CLI_KEY"), net.getString("RSLT"));
			else
				Util.log("unknown type=[{}] from U=[{}]", type, id);
		}
		Util.log("CLOSE U=[{}] S=[{}] recv=[{}] {}", id, service, recv, net.getErrMsg());
		net.close();
	}

	public static void main(String[] args) throws Exception
	{
		Hashtable<String, String> arg = Util.parseArguments(args);
		if(arg.get("port") == null)
		{
			Util.llog("Usage : java " + JSRelay.class.getName() + " -port:7001[,7002...] [-remain:100]");
			return;
		}
		String remain = arg.get("remain");
		new JSRelay(arg.get("port"), remain == null ? 100 : Util.atoi(remain)).start();
		Thread.currentThread().join();
	}
}
