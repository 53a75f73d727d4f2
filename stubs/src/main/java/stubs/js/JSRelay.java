/*
 * Stand-in for the prepaid relay that JS mode (priralio.js.main.JSMain) talks to over the inner
 * protocol on YPacket. No such relay can be had here. It listens on 127.0.0.1 only and serves the
 * accounts given as paired comma lists of ids and passwords (by default the shipped session.xml's
 * sms01/sms01pw and mms01/mms01pw): a bind (2010) of another id or password gets 2011 with 2000 and
 * is closed, one of theirs 1000. It answers links (2020/2021), takes delivers (2030/2031) while the
 * account (id and service) has a remaining count, lowering it by one each time and refusing with
 * 4900 at zero, and pushes one report (2040, acked by 2041) per taken deliver to the RECV session
 * of the same account. SMS reports carry the past two-digit SMS code 06 (07 for a number that isn't
 * a mobile one, 01 and 8 or 9 digits) and an epoch-seconds date; MMS reports carry 1000 (2000 for
 * such a number) and a yyyyMMddHHmmss date, as the agent's two receivers read them.
 *
 *   java stubs.js.JSRelay -port:7001[,7002...] [-remain:100] [-id:sms01,mms01] [-pwd:sms01pw,mms01pw]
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
	/** The accounts served, each "id/password". */
	List<String> mAccounts = new ArrayList<String>();
	List<ServerSocket> mServers = new ArrayList<ServerSocket>();
	Hashtable<String, Integer> mRemains = new Hashtable<String, Integer>();
	Hashtable<String, LinkedBlockingQueue<Map<String, String>>> mReports = new Hashtable<String, LinkedBlockingQueue<Map<String, String>>>();

	/** Port 0 takes a free port; see getPort. */
	public JSRelay(String ports, int remain, String ids, String pwds) throws IOException
	{
		mRemain = remain;
		String[] id = ids.split(","), pwd = pwds.split(",");
		for(int i = 0; i < id.length; i++)
			mAccounts.add(id[i] + "/" + pwd[i]);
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
		Util.log("JSRelay listens on 127.0.0.1 {} for {} with remaining count {}", mServers, mAccounts, mRemain);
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
				boolean ok = mAccounts.contains(id + "/" + net.getString("COM_PW"));
				out.put("RSLT", ok ? "1000" : "2000");
				if(!ok) out.put("DESC", "bind refused");
				net.Send("2011", out);
				Util.log("BIND U=[{}] S=[{}] T=[{}] R=[{}]", id, service, net.getString("SESSION_TYPE"), out.get("RSLT"));
				if(!ok) break;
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
					boolean sms = "SMS".equals(service), reached = String.valueOf(net.getString("DSTADDR")).matches("01\\d{8,9}");
					report.put("RSLT", sms ? (reached ? "06" : "07") : (reached ? "1000" : "2000"));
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
			Util.llog("Usage : java " + JSRelay.class.getName() + " -port:7001[,7002...] [-remain:100] [-id:sms01,mms01] [-pwd:sms01pw,mms01pw]");
			return;
		}
		String remain = arg.get("remain"), id = arg.get("id"), pwd = arg.get("pwd");
		new JSRelay(arg.get("port"), remain == null ? 100 : Util.atoi(remain),
				id == null ? "sms01,mms01" : id, pwd == null ? "sms01pw,mms01pw" : pwd).start();
		Thread.currentThread().join();
	}
}
