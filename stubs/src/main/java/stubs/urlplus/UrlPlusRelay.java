/*
 * Stand-in for the UrlPlus relay, which can't be had here: its auth server (1010/1011 with the
 * relay-server redirect and the RSA-wrapped session key) and the relay it redirects to
 * (UrlPlusLine: bind, submits, reports, links), with the mobile web page of the links it hands out
 * (UrlPlusWeb). It speaks the project's YPacket format with the UrlPlus field names, listens on
 * 127.0.0.1 only and serves one account.
 *
 * java stubs.urlplus.UrlPlusRelay -port:N -id:ID -pwd:PWD -key:FILE
 *     [-rs_port:N] [-web_port:N] [-enc:NO_RCV,...] [-telco:LGT] [-link:10000]
 * FILE holds the account's X509 public key in base64. Ports 0 or unset are picked free.
 */
package stubs.urlplus;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import priralio.urlplus.api.UrlPlus;
import stubs.Listener;

import bririvio.net.packet.YPacket;
import bririvio.security.AESKeyGenerator;
import bririvio.security.RSA;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

public class UrlPlusRelay
{
	final String mId;
	final String mPwd;
	final String mPublicKey;
	final String mEncColumns;
	final String mTelco;
	final int mLinkMillis;

	ServerSocket mAuthServer = null;
	ServerSocket mRelayServer = null;
	UrlPlusWeb mWeb = null;

	/** session keys handed out by the auth server and not yet bound */
	final Hashtable<String, String> mIssuedKeys = new Hashtable<String, String>();
	/** bound relay lines */
	final ArrayList<UrlPlusLine> mLines = new ArrayList<UrlPlusLine>();
	/** reports waiting for a report line */
	final LinkedList<HashMap<String, String>> mReports = new LinkedList<HashMap<String, String>>();

	public UrlPlusRelay(String id, String pwd, String public_key, String enc_columns, String telco, int link_millis)
	{
		mId = id;
		mPwd = pwd;
		mPublicKey = public_key;
		mEncColumns = enc_columns;
		mTelco = telco;
		mLinkMillis = link_millis;
	}

	/** Opens the three ports and serves them on daemon threads. */
	public void start(int port, int rs_port, int web_port) throws Exception
	{
		mAuthServer = Listener.listen(port);
		mRelayServer = Listener.listen(rs_port);
		mWeb = new UrlPlusWeb(this, web_port);
		Listener.accept(mAuthServer, this::auth);
		Listener.accept(mRelayServer, socket -> new UrlPlusLine(this, socket).run());
		Util.llog("UrlPlus relay stand-in: auth 127.0.0.1:{} relay {} web {}",
				getAuthPort(), getRelayPort(), mWeb.getPort());
	}

	public int getAuthPort() { return mAuthServer.getLocalPort(); }
	public int getRelayPort() { return mRelayServer.getLocalPort(); }

	public void stop()
	{
		try { mAuthServer.close(); } catch (Exception e) {}
		try { mRelayServer.close(); } catch (Exception e) {}
		mWeb.stop();
		synchronized (mLines)
		{
			for (UrlPlusLine line : mLines)
				line.mNet.close();
		}
	}

	/** The password is sent RSA-encrypted with the account's private key; the public key opens it. */
	boolean isPassword(String id, String epwd)
	{
		RSA rsa = new RSA();
		rsa.setPublicKey(mPublicKey);
		return mId.equals(id) && mPwd.equals(rsa.decrypt(epwd));
	}

	/** One auth request per connection: checks the account and redirects it to the relay with a new session key. */
	void auth(Socket socket)
	{
		YPacket<String> net = new YPacket<String>(socket);
		try
		{
			String type = net.waitMessage();
			HashMap<String, String> res = new HashMap<String, String>();
			String id = net.getString(UrlPlus.CLI_ID);
			if (!UrlPlus.T_REQ_AUTH.equals(type))
			{
				Util.llog("AUTH unexpected type=[{}] err=[{}]", type, net.getErrMsg());
				return;
			}
			if (!isPassword(id, net.getString(UrlPlus.PASSWD)))
			{
				res.put(UrlPlus.RSLT, UrlPlus.R_FAIL);
				res.put(UrlPlus.DESC, "invalid id or password");
			}
			else
			{
				AESKeyGenerator gen = new AESKeyGenerator();
				gen.generateKey(128);
				String skey = gen.getEncodedKeyBase64();
				mIssuedKeys.put(skey, id);

				RSA rsa = new RSA();
				rsa.setPublicKey(mPublicKey);
				res.put(UrlPlus.RSLT, UrlPlus.R_SUCCESS);
				res.put(UrlPlus.RS_IP, "127.0.0.1");
				res.put(UrlPlus.RS_PORT, String.valueOf(getRelayPort()));
				res.put(UrlPlus.SESSION_KEY, rsa.encryptToBase64(skey));
			}
			Util.llog("AUTH U=[{}] R=[{}]", id, res.get(UrlPlus.RSLT));
			net.Send(UrlPlus.T_RES_AUTH, res);
		}
		finally
		{
			net.close();
		}
	}

	/** Queues a report for the account's report line; it echoes the message's key fields, absent ones as "". */
	void addReport(String type, Map<String, String> msg, HashMap<String, String> report)
	{
		report.put(UrlPlus.CLI_KEY, msg.get(UrlPlus.CLI_KEY));
		report.put(UrlPlus.DT_CLI, msg.get(UrlPlus.DT_CLI));
		report.put(UrlPlus.CLI_ETC1, msg.get(UrlPlus.CLI_ETC1));
		report.put(UrlPlus.CLI_ETC2, msg.get(UrlPlus.CLI_ETC2));
		for (Map.Entry<String, String> e : report.entrySet())
		{
			if (e.getValue() == null)
				e.setValue("");
		}
		report.put("TYPE", type);
		synchronized (mReports)
		{
			mReports.add(report);
		}
	}

	/** The next report whose DUE time (epoch ms, if any) has come. */
	HashMap<String, String> takeReport()
	{
		synchronized (mReports)
		{
			HashMap<String, String> report = mReports.peek();
			if (report == null || Util.atol(report.get("DUE")) > System.currentTimeMillis())
				return null;
			return mReports.poll();
		}
	}

	void returnReport(HashMap<String, String> report)
	{
		synchronized (mReports)
		{
			mReports.addFirst(report);
		}
	}

	/** A bound line that has never submitted nor pinged is a report line once another line of its account has. */
	boolean hasSendLine(UrlPlusLine other)
	{
		synchronized (mLines)
		{
			for (UrlPlusLine line : mLines)
				if (line != other && line.mIsSendLine)
					return true;
		}
		return false;
	}

	static String now() { return Timex.toFormat14(); }

	public static void main(String[] args) throws Exception
	{
		Hashtable<String, String> arg = Util.parseArguments(args);
		String key_file = arg.get("key");
		if (arg.get("port") == null || arg.get("id") == null || arg.get("pwd") == null || key_file == null || !Filex.isFile(key_file))
		{
			Util.llog("Usage : java " + UrlPlusRelay.class.getName()
					+ " -port:N -id:ID -pwd:PWD -key:public_key_file [-rs_port:N] [-web_port:N] [-enc:NO_RCV,...] [-telco:LGT] [-link:10000]");
			return;
		}
		UrlPlusRelay relay = new UrlPlusRelay(arg.get("id"), arg.get("pwd"), Filex.getText(key_file).trim(),
				arg.containsKey("enc") ? arg.get("enc") : UrlPlus.NO_RCV,
				arg.containsKey("telco") ? arg.get("telco") : "LGT",
				arg.containsKey("link") ? Util.atoi(arg.get("link")) : 10000);
		relay.start(Util.atoi(arg.get("port")), Util.atoi(arg.get("rs_port")), Util.atoi(arg.get("web_port")));
		Thread.currentThread().join();
	}
}
