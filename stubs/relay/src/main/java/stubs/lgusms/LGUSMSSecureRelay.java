/*
 * Stand-in for the LGU+ SMS relay in its secure mode (the agent's sms ENCRYPT_PROTOCOL above 0),
 * which can't be had here; 006's SimSMSRelay plays the plain mode. It is built on the agent's
 * LGUSMSPacket, listens on 127.0.0.1 only, serves one account (id and password) and holds the
 * public half of that account's RSA key pair, whose private half is the agent's
 * conf/sms/pem/<id>.pem. On each line: service request 28 gets 29 with a random salt; secure bind
 * 20 is checked against the password hashed with that salt (SessionEncrypt) and gets 21 with a new
 * 32-byte session key, RSA-encrypted with the public key, at raw offset 28. From then on bodies are
 * AES-encrypted with the line's key: each submit 22 gets ack 23 (result 0) and a report 24
 * (result 06, or 07 to a number that isn't a mobile one, 01 and 8 or 9 digits) on the account's
 * receiver line, acked by 25; each MO given to mo(), or typed on standard input as
 * "<from phone> <to number> <text>", goes out as 26 on the receiver line, acked by a plain 27.
 * Pings 100 get 100.
 *
 *   java stubs.lgusms.LGUSMSSecureRelay -port:7001 -pubkey:sms01.pub [-id:sms01] [-pwd:sms01pw]
 */
package stubs.lgusms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import priralio.common.util.SessionEncrypt;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;
import stubs.Listener;

import bririvio.security.RSA;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Util;

public class LGUSMSSecureRelay
{
	ServerSocket mServer;
	String mId;
	String mPwd;
	RSA mRsa = new RSA();
	SecureRandom mRandom = new SecureRandom();
	int mMoSn = 0;
	/** Reports and MOs for the account's receiver line, each with its packet type under "TYPE". */
	LinkedBlockingQueue<Map<String, String>> mToReceiver = new LinkedBlockingQueue<Map<String, String>>();

	/** Port 0 takes a free port (getPort); the public key is PEM or bare base64 of X.509. */
	public LGUSMSSecureRelay(int port, String public_key, String id, String pwd) throws IOException
	{
		if(public_key == null || mRsa.setPublicKey(public_key.replaceAll("-----[A-Z ]+-----|\\s", "")) < 0)
			throw new IOException("can't read the public key");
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
		Util.log("LGUSMSSecureRelay listens on {} for id=[{}]", mServer.getLocalSocketAddress(), mId);
	}

	public void close()
	{
		try { mServer.close(); } catch(IOException e) {}
	}

	/** An MO from the phone to the number, sent on the account's receiver line. */
	public synchronized void mo(String from, String to, String text)
	{
		Map<String, String> mo = new HashMap<String, String>();
		mo.put("TYPE", "26");
		mo.put(LGUSMS.ACCEPTTIME, String.valueOf(System.currentTimeMillis() / 1000));
		mo.put(LGUSMS.DSTADDR, to);
		mo.put(LGUSMS.CALLBACK, from);
		mo.put(LGUSMS.ORGADDR, from);
		mo.put(LGUSMS.TEXT, text);
		mo.put(LGUSMS.MOBILECOM, "LGT");
		mo.put(LGUSMS.SN, String.valueOf(++mMoSn));
		mToReceiver.add(mo);
	}

	void serve(Socket sock)
	{
		LGUSMSPacket net = new LGUSMSPacket(sock);
		net.setSoTimeOut(500);
		int salt = 0;
		byte[] key = null;
		String line = "";

		while(true)
		{
			int type = net.waitMessage();
			Map<String, String> out = new HashMap<String, String>();
			if(type == -100)
			{
				Map<String, String> next;
				while("R".equals(line) && (next = mToReceiver.poll()) != null)
				{
					if(!net.send(Util.atoi(next.get("TYPE")), next, key)) { mToReceiver.add(next); break; }
					Util.log("{} U=[{}] SN=[{}] DA=[{}]", "24".equals(next.get("TYPE")) ? "RPT" : "MO", mId, next.get(LGUSMS.SN), next.get(LGUSMS.DSTADDR));
				}
				continue;
			}
			if(type < 0)
				break;

			if(type == 28)
			{
				salt = mRandom.nextInt(Integer.MAX_VALUE);
				out.put(LGUSMS.RESULT, String.valueOf(salt));
				net.send(29, out);
			}
			else if(type == 20)
			{
				String expected = new SessionEncrypt().getPwd(net.getInt(LGUSMS.AUTH), salt, mPwd);
				boolean ok = mId.equals(net.getString(LGUSMS.ID)) && net.getString(LGUSMS.PWD).equals(expected);
				Util.log("BIND U=[{}] L=[{}] R=[{}]", net.getString(LGUSMS.ID), net.getString(LGUSMS.LINE_TYPE), ok);
				if(!ok)
				{
					out.put(LGUSMS.RESULT, "1");
					net.send(21, out);
					break;
				}
				if(!bindAck(net, key = new byte[32]))
					break;
				line = net.getString(LGUSMS.LINE_TYPE);
			}
			else if(type == 22 && net.decryptContent(key) == 0)
			{
				String sn = net.getString(LGUSMS.SN);
				String orgaddr = net.getString(LGUSMS.ORGADDR, true);
				out.put(LGUSMS.SN, sn);
				out.put(LGUSMS.RESULT, "0");
				out.put(LGUSMS.ORGADDR, orgaddr);
				out.put(LGUSMS.DSTADDR, net.getString(LGUSMS.DSTADDR));
				Map<String, String> report = new HashMap<String, String>(out);
				net.send(23, out, key);
				Util.log("DLV U=[{}] SN=[{}] DA=[{}]", mId, sn, out.get(LGUSMS.DSTADDR));

				report.put("TYPE", "24");
				report.put(LGUSMS.RESULT, String.valueOf(out.get(LGUSMS.DSTADDR)).matches("01\\d{8,9}") ? "6" : "7");
				report.put(LGUSMS.MOBILECOM, "LGT");
				report.put(LGUSMS.DELIVERTIME, String.valueOf(System.currentTimeMillis() / 1000));
				mToReceiver.add(report);
			}
			else if(type == 25 && net.decryptContent(key) == 0)
				Util.log("RAK U=[{}] R=[{}]", mId, net.getInt(LGUSMS.RESULT));
			else if(type == 27)
				Util.log("MAK U=[{}] SN=[{}] R=[{}]", mId, net.getString(LGUSMS.SN), net.getInt(LGUSMS.RESULT));
			else if(type == 100)
			{
				out.put(LGUSMS.RESULT, "1");
				net.send(100, out);
			}
			else
			{
				Util.log("unknown type=[{}] or bad body from U=[{}] err=[{}]", type, mId, net.getErrMsg());
				break;
			}
		}
		Util.log("CLOSE U=[{}] L=[{}] {}", mId, line, net.getErrMsg());
		net.close();
	}

	/**
	 * The secure bind ack: RESULT 0, TID, then the new session key RSA-encrypted at raw offset
	 * 28. The key is binary, so the packet is laid out here rather than through the text fields.
	 */
	synchronized boolean bindAck(LGUSMSPacket net, byte[] key)
	{
		mRandom.nextBytes(key);
		byte[] encrypted = mRsa.encrypt(key);
		if(encrypted == null || encrypted.length != 128)
		{
			Util.log("can't encrypt the session key with a 1024-bit RSA key. err=[{}]", mRsa.getErrMsg());
			return false;
		}
		byte[] packet = new byte[28 + 128];
		NetByte.encodeInt(21, packet, 0);
		NetByte.encodeInt(packet.length - 8, packet, 4);
		NetByte.encodeInt(0, packet, 8);
		NetByte.encodeString(String.valueOf(System.currentTimeMillis()), packet, 12, 16);
		System.arraycopy(encrypted, 0, packet, 28, 128);
		return net.write(packet);
	}

	public static void main(String[] args) throws Exception
	{
		Hashtable<String, String> arg = Util.parseArguments(args);
		if(arg.get("port") == null || arg.get("pubkey") == null)
		{
			Util.llog("Usage : java " + LGUSMSSecureRelay.class.getName() + " -port:7001 -pubkey:<id>.pub [-id:sms01] [-pwd:sms01pw]");
			return;
		}
		String id = arg.get("id"), pwd = arg.get("pwd");
		LGUSMSSecureRelay relay = new LGUSMSSecureRelay(Util.atoi(arg.get("port")), Filex.getText(arg.get("pubkey")),
				id == null ? "sms01" : id, pwd == null ? "sms01pw" : pwd);
		relay.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String s; (s = in.readLine()) != null; )
		{
			String[] mo = s.trim().split("\\s+", 3);
			if(mo.length == 3)
				relay.mo(mo[0], mo[1], mo[2]);
		}
		Thread.currentThread().join();
	}
}
