/*
 * Stand-in for the old LGU+ MMS gateway, the one that sent a customer's MMS before the move to
 * the LGU+ MMS relay, which can't be had here: the agent's MMSLGUReceiverForOldGW takes the
 * reports of those messages from it until the immigration end date. It is built on the agent's
 * LGUIMOMMSPacket and listens on 127.0.0.1 only. A bind "0" of its one account (id and password)
 * gets "1" with Result 0, any other gets Result 1 and is closed; pings "6" get "7"; each report
 * given to report(), or typed on standard input as "<message key> <phone> [<result>]", goes out
 * as "4" (network LGT, done now) on a bound line, and the report response "5" is logged.
 *
 *   java stubs.lguold.LGUOldGateway -port:7006 [-id:oldgw01] [-pwd:oldgw01pw]
 */
package stubs.lguold;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

import priralio.mms.api.MMSPacket;
import priralio.mms.api.imo.LGUIMOMMSField;
import priralio.mms.api.imo.LGUIMOMMSPacket;
import stubs.Listener;

import bririvio.util.Timex;
import bririvio.util.Util;

public class LGUOldGateway
{
	ServerSocket mServer;
	String mId;
	String mPwd;
	/** Reports still to be sent: message key, phone, result. */
	LinkedBlockingQueue<String[]> mReports = new LinkedBlockingQueue<String[]>();

	/** Port 0 takes a free port (getPort). */
	public LGUOldGateway(int port, String id, String pwd) throws IOException
	{
		mId = id;
		mPwd = pwd;
		mServer = Listener.listen(port);
	}

	public int getPort()
	{
		return mServer.getLocalPort();
	}

	public void start()
	{
		Listener.accept(mServer, this::serve);
		Util.log("LGUOldGateway listens on {} for id=[{}]", mServer.getLocalSocketAddress(), mId);
	}

	public void close()
	{
		try { mServer.close(); } catch (IOException e) {}
	}

	public void report(String msg_seq, String phone, String result)
	{
		mReports.add(new String[] { msg_seq, phone, result });
	}

	void serve(Socket sock)
	{
		Line net = new Line(sock);
		net.setSoTimeOut(500);
		boolean bound = false;

		while (true)
		{
			String type = net.waitMessage();
			if (MMSPacket.ERROR_TIMEOUT.equals(type))
			{
				String[] r;
				while (bound && (r = mReports.poll()) != null)
				{
					if (!net.answer("4", r[0], r[1], r[2], "LGT", Timex.toFormat14()))
					{
						mReports.add(r);
						break;
					}
					Util.log("RPT K=[{}] DA=[{}] R=[{}]", r[0], r[1], r[2]);
				}
			}
			else if ("0".equals(type))
			{
				bound = mId.equals(net.getString(LGUIMOMMSField.Id)) && mPwd.equals(net.getString(LGUIMOMMSField.Pwd));
				Util.log("BIND U=[{}] R=[{}]", net.getString(LGUIMOMMSField.Id), bound);
				net.answer("1", bound ? "0" : "1");
				if (!bound)
					break;
			}
			else if ("5".equals(type))
				Util.log("RAK R=[{}]", net.getString(LGUIMOMMSField.Result));
			else if ("6".equals(type))
				net.answer("7", "0");
			else
			{
				Util.log("unknown type=[{}] err=[{}]", type, net.getErrMsg());
				break;
			}
		}
		Util.log("CLOSE U=[{}] {}", mId, net.getErrMsg());
		net.close();
	}

	/** The gateway's side of a line: it sends the types the agent's side reads. */
	static class Line extends LGUIMOMMSPacket
	{
		Line(Socket socket)
		{
			super(socket);
		}

		boolean answer(String type, String... values)
		{
			return send(type, values);
		}
	}

	public static void main(String[] args) throws Exception
	{
		Hashtable<String, String> arg = Util.parseArguments(args);
		if (arg.get("port") == null)
		{
			Util.llog("Usage : java " + LGUOldGateway.class.getName() + " -port:7006 [-id:oldgw01] [-pwd:oldgw01pw]");
			return;
		}
		String id = arg.get("id"), pwd = arg.get("pwd");
		LGUOldGateway gateway = new LGUOldGateway(Util.atoi(arg.get("port")), id == null ? "oldgw01" : id, pwd == null ? "oldgw01pw" : pwd);
		gateway.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String s; (s = in.readLine()) != null;)
		{
			String[] r = s.trim().split("\\s+");
			if (r.length >= 2)
				gateway.report(r[0], r[1], r.length > 2 ? r[2] : "1000");
		}
		Thread.currentThread().join();
	}
}
