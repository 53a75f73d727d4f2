/*
 * Stand-in for the MMSPlus relay server: the telecom gateway that the agent's MMSPlusSender and
 * MMSPlusReceiver (002_priralio) talk to, which cannot be had here. It speaks the project's own
 * MMSPlusPacket (004_api) and listens on 127.0.0.1 only:
 * - auth port: 108 (id, RSA password) is answered by 109 with the relay address (rs_ip, rs_port)
 *   and a new AES session key wrapped with the account's RSA public key;
 * - relay port: 100 bind (same password and that session key) is answered by 101. A bind without
 *   encoding columns (MMSPlusReceiver) opens the receive line, any other (MMSPlusSender) the send
 *   line;
 * - send line: 102 template (with its file) gets 103 and a new template key, 104 message (with its
 *   image files; the encoding columns are AES-decrypted) gets 105 and a server key, 200 gets 201;
 * - receive line: each accepted message's report goes out as 106 and waits for 107; when there is
 *   none for a while, a 200 link goes out and waits for 201.
 * Template keys live as long as the stand-in runs.
 */
package stubs.mmsplus;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import priralio.mmsplus.api.MMSPlusField;
import priralio.mmsplus.api.MMSPlusM;
import priralio.mmsplus.api.MMSPlusPacket;
import priralio.mmsplus.api.MMSPlusSession;
import stubs.Listener;

import bririvio.net.packet.YPacket;
import bririvio.net.packet.YPacketFileField;
import bririvio.security.AES;
import bririvio.security.AESKeyGenerator;
import bririvio.security.RSA;
import bririvio.util.Timex;
import bririvio.util.Util;

public class MMSPlusRelay
{
	/** Public half of the example home's key pair; its private half is the KEY of 002_priralio/home/conf/session.xml. */
	public static final String EXAMPLE_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCvRRGa+nVsU5tApEXY9o4Vf8EzB4Nmo5go77xHnlcsdFHEbMeDKHj5qSCz11fgoY5A75cnPCSxlD+kD1WBfxtP9FVytMxgLObCA+swkb1xu59Lz+dXJ5ZvtR5ZWv4aUQFZad076nL2o/BLcDO0u7vgjtiIYcTgatUHoTAOGR8ClQIDAQAB";

	String mId;
	String mPwd;
	String mPublicKey;
	int mLinkMillis;
	int mRelayPort;

	/** session key given at auth to the id it was given to */
	Hashtable<String, String> mSessionKeys = new Hashtable<String, String>();
	Set<String> mTemplateKeys = Collections.synchronizedSet(new HashSet<String>());
	Hashtable<String, LinkedBlockingDeque<HashMap<String, String>>> mReports = new Hashtable<String, LinkedBlockingDeque<HashMap<String, String>>>();
	AtomicInteger mSeq = new AtomicInteger();

	public MMSPlusRelay(String id, String pwd, String public_key, int link_millis)
	{
		mId = id;
		mPwd = pwd;
		mPublicKey = public_key;
		mLinkMillis = link_millis;
	}

	/** Opens the auth port and the relay port (0: any free port); returns the relay port. */
	public int start(int port, int rs_port) throws IOException
	{
		ServerSocket auth = Listener.listen(port);
		ServerSocket relay = Listener.listen(rs_port);
		mRelayPort = relay.getLocalPort();
		Listener.accept(auth, socket -> serve(socket, true));
		Listener.accept(relay, socket -> serve(socket, false));
		Util.log("MMSPlus relay stand-in: auth port={} relay port={} id={}", auth.getLocalPort(), mRelayPort, mId);
		return mRelayPort;
	}

	void serve(Socket socket, boolean is_auth)
	{
		MMSPlusPacket net = new MMSPlusPacket(new MMSPlusSession());
		net.setReadBufferSize(MMSPlusM.PACKET_MAX_SIZE);
		net.setSocket(socket);
		if (is_auth) serveAuth(net); else serveRelay(net);
		net.close();
	}

	boolean checkPassword(String id, String encrypted_pwd)
	{
		RSA rsa = new RSA();
		rsa.setPublicKey(mPublicKey);
		return mId.equals(id) && mPwd.equals(rsa.decrypt(encrypted_pwd));
	}

	void serveAuth(MMSPlusPacket net)
	{
		if (!MMSPlusM.AUTH.equals(net.waitMessage())) return;

		String id = net.getString(MMSPlusField.id);
		HashMap<String, String> res = new HashMap<String, String>();
		if (checkPassword(id, net.getString(MMSPlusField.password)))
		{
			AESKeyGenerator gen = new AESKeyGenerator();
			gen.generateKey(256);
			String session_key = gen.getEncodedKeyBase64();
			mSessionKeys.put(session_key, id);

			RSA rsa = new RSA();
			rsa.setPublicKey(mPublicKey);
			res.put(MMSPlusField.result, MMSPlusM.R_SUCCESS);
			res.put(MMSPlusField.rs_ip, "127.0.0.1");
			res.put(MMSPlusField.rs_port, String.valueOf(mRelayPort));
			res.put(MMSPlusField.session_key, rsa.encryptToBase64(session_key));
		}
		else
		{
			res.put(MMSPlusField.result, MMSPlusM.R_FAIL);
			res.put(MMSPlusField.description, "invalid id or password");
		}
		Util.log("AUTH id={} result={}", id, res.get(MMSPlusField.result));
		net.Send(MMSPlusM.AUTH_ACK, res);
	}

	void serveRelay(MMSPlusPacket net)
	{
		if (!MMSPlusM.BIND.equals(net.waitMessage())) return;

		String id = net.getString(MMSPlusField.id);
		String session_key = net.getString(MMSPlusField.session_key);
		String enc_columns = net.getString(MMSPlusField.encoding_columns);
		// each session key given at auth serves one bind
		boolean ok = checkPassword(id, net.getString(MMSPlusField.password))
				&& session_key != null && id.equals(mSessionKeys.remove(session_key));

		HashMap<String, String> res = new HashMap<String, String>();
		res.put(MMSPlusField.result, ok ? MMSPlusM.R_SUCCESS : MMSPlusM.R_FAIL);
		res.put(MMSPlusField.description, ok ? "SUCCESS" : "invalid password or session key");
		Util.log("BIND id={} line={} result={}", id, enc_columns == null ? "RECV" : "SEND", res.get(MMSPlusField.result));
		if (net.Send(MMSPlusM.BIND_ACK, res) < 0 || !ok) return;

		if (enc_columns == null) pushReports(net, reports(id));
		else serveSendLine(net, id, session_key, Util.explode(enc_columns, ","));
	}

	LinkedBlockingDeque<HashMap<String, String>> reports(String id)
	{
		synchronized (mReports)
		{
			if (!mReports.containsKey(id)) mReports.put(id, new LinkedBlockingDeque<HashMap<String, String>>());
			return mReports.get(id);
		}
	}

	void serveSendLine(MMSPlusPacket net, String id, String session_key, String[] enc_columns)
	{
		AES aes = new AES();
		aes.setKey(session_key);
		while (true)
		{
			String type = net.waitMessage();
			boolean ok;
			if (YPacket.NODATA.equals(type)) ok = true;
			else if (MMSPlusM.LINK.equals(type)) ok = net.LinkAck();
			else if (MMSPlusM.TEMPLATE.equals(type)) ok = registerTemplate(net);
			else if (MMSPlusM.MESSAGE.equals(type)) ok = submit(net, id, aes, enc_columns);
			else ok = false;
			if (!ok) return;
		}
	}

	/** Number of the packet's files that carry data. */
	int countFiles(MMSPlusPacket net)
	{
		int count = 0;
		for (Object file : net.getFiles())
		{
			if (Util.atoi(((Map<String, String>)file).get(YPacketFileField.LENGTH)) > 0) count++;
		}
		return count;
	}

	boolean registerTemplate(MMSPlusPacket net)
	{
		String template_id = net.getString(MMSPlusField.template_id);
		HashMap<String, String> res = new HashMap<String, String>();
		if (countFiles(net) != 1)
		{
			res.put(MMSPlusField.result, MMSPlusM.R_FAIL);
			res.put(MMSPlusField.description, "template file is missing");
		}
		else
		{
			String key = "TK" + mSeq.incrementAndGet();
			mTemplateKeys.add(key);
			res.put(MMSPlusField.result, MMSPlusM.R_SUCCESS);
			res.put(MMSPlusField.template_key, key);
		}
		Util.log("TEMPLATE id={} result={} key={}", template_id, res.get(MMSPlusField.result), res.get(MMSPlusField.template_key));
		return net.Send(MMSPlusM.TEMPLATE_ACK, res) > 0;
	}

	boolean submit(MMSPlusPacket net, String id, AES aes, String[] enc_columns)
	{
		Map<String, String> msg = net.getNewReadHashMap();
		for (String column : enc_columns)
		{
			column = column.trim();
			if (msg.get(column) != null) msg.put(column, aes.decrypt(msg.get(column)));
		}
		String cli_key = msg.get(MMSPlusField.cli_key);
		String svr_key = "SK" + mSeq.incrementAndGet();

		HashMap<String, String> res = new HashMap<String, String>();
		res.put(MMSPlusField.result, MMSPlusM.R_SUCCESS);
		res.put(MMSPlusField.description, "SUCCESS");
		if (!mTemplateKeys.contains(msg.get(MMSPlusField.tt_key)))
		{
			res.put(MMSPlusField.result, MMSPlusM.R_FAIL);
			res.put(MMSPlusField.description, "unknown template key");
		}
		else if (countFiles(net) != Util.atoi(msg.get(MMSPlusField.vr_img_cnt)))
		{
			res.put(MMSPlusField.result, MMSPlusM.R_FAIL);
			res.put(MMSPlusField.description, "image count differs from vr_img_cnt");
		}
		res.put(MMSPlusField.cli_key, cli_key);
		res.put(MMSPlusField.svr_key, svr_key);
		Util.log("MESSAGE id={} cli_key={} dest={} images={} result={}", id, cli_key, msg.get(MMSPlusField.dest_addr), countFiles(net), res.get(MMSPlusField.result));
		if (net.Send(MMSPlusM.MESSAGE_ACK, res) < 0) return false;

		if (MMSPlusM.R_SUCCESS.equals(res.get(MMSPlusField.result)))
		{
			// the delivery outcome: a handset number is 10 or 11 digits
			String dest = msg.get(MMSPlusField.dest_addr);
			boolean delivered = dest != null && dest.matches("[0-9]{10,11}");
			HashMap<String, String> report = new HashMap<String, String>();
			report.put(MMSPlusField.cli_key, cli_key);
			report.put(MMSPlusField.svr_key, svr_key);
			report.put(MMSPlusField.result, delivered ? MMSPlusM.R_SUCCESS : MMSPlusM.R_FAIL);
			report.put(MMSPlusField.description, delivered ? "DELIVERED" : "invalid receiver");
			report.put(MMSPlusField.prcv_dt, Timex.toFormat14());
			report.put(MMSPlusField.telco, delivered ? "LGT" : "");
			report.put(MMSPlusField.price, "0");
			report.put(MMSPlusField.cash_type, "");
			report.put(MMSPlusField.goods_pin, "");
			report.put(MMSPlusField.svc_type, msg.get(MMSPlusField.tt_type) == null ? "" : msg.get(MMSPlusField.tt_type));
			reports(id).add(report);
		}
		return true;
	}

	void pushReports(MMSPlusPacket net, LinkedBlockingDeque<HashMap<String, String>> queue)
	{
		while (true)
		{
			HashMap<String, String> report = null;
			try
			{
				report = queue.poll(mLinkMillis, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				return;
			}

			boolean sent = report != null ? net.Send(MMSPlusM.REPORT, report) > 0 : net.Link();
			String type = sent ? net.waitMessage() : null;
			if (!(report != null ? MMSPlusM.REPORT_ACK : MMSPlusM.LINK_ACK).equals(type))
			{
				if (report != null) queue.offerFirst(report);
				return;
			}
			if (report != null)
			{
				Util.log("REPORT cli_key={} result={} ack={}", report.get(MMSPlusField.cli_key), report.get(MMSPlusField.result), net.getString(MMSPlusField.result));
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		Hashtable<String, String> arg = Util.parseArguments(args);
		String port = arg.containsKey("port") ? arg.get("port") : "9108";
		String id = arg.containsKey("id") ? arg.get("id") : "mmsplus01";
		String pwd = arg.containsKey("pwd") ? arg.get("pwd") : "mmspluspw";
		String key = arg.containsKey("pubkey") ? arg.get("pubkey") : EXAMPLE_PUBLIC_KEY;
		int link = arg.containsKey("link") ? Util.atoi(arg.get("link")) : 5000;
		new MMSPlusRelay(id, pwd, key, link).start(Util.atoi(port), Util.atoi(arg.get("rs_port")));
		Thread.currentThread().join();
	}
}
