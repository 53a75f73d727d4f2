/*
 * Stand-in for the LGU+ MMS relay in its secure mode (the agent's mms ENCRYPT_PROTOCOL above 0),
 * which can't be had here; 003's SimMMSRelay plays the plain mode. It is built on the agent's
 * LGUMMSPacket, listens on 127.0.0.1 only, serves one account (id and password) and holds the
 * public half of that account's RSA key pair, whose private half is the agent's
 * conf/mms/pem/<id>.pem. On each line: service request I gets J with a random salt as its Code;
 * secure bind A is checked against the password hashed with that salt (SessionEncrypt) and gets B
 * with Code 0 followed by a new 32-byte session key, RSA-encrypted with the public key (another
 * account or password gets Code 1 and is closed). From then on bodies are AES-encrypted with the
 * line's key: each submit C gets D (Code 1000) and a report E (Code 1000, or 2000 to a number that
 * isn't a mobile one, 01 and 8 or 9 digits; network LGT) on the account's report line ("R"), whose
 * answer F is logged. Pings i get j.
 *
 *   java stubs.lgumms.LGUMMSSecureRelay -port:7002 -pubkey:mms01.pub [-id:mms01] [-pwd:mms01pw]
 */
package stubs.lgumms;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

import priralio.common.util.SessionEncrypt;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.MMSPacket;
import stubs.Listener;

import bririvio.security.RSA;
import bririvio.util.Filex;
import bririvio.util.NetByte;
import bririvio.util.Timex;
import bririvio.util.Util;

public class LGUMMSSecureRelay
{
	ServerSocket mServer;
	String mId;
	String mPwd;
	RSA mRsa = new RSA();
	SecureRandom mRandom = new SecureRandom();
	/** Reports for the account's report line: message key, phone. */
	LinkedBlockingQueue<String[]> mReports = new LinkedBlockingQueue<String[]>();

	/** Port 0 takes a free port (getPort); the public key is PEM or bare base64 of X.509. */
	public LGUMMSSecureRelay(int port, String public_key, String id, String pwd) throws IOException
	{
		if (public_key == null || mRsa.setPublicKey(public_key.replaceAll("-----[A-Z ]+-----|\\s", "")) < 0)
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
		Util.log("LGUMMSSecureRelay listens on {} for id=[{}]", mServer.getLocalSocketAddress(), mId);
	}

	public void close()
	{
		try { mServer.close(); } catch (IOException e) {}
	}

	void serve(Socket sock)
	{
		Line net = new Line(sock);
		net.setSoTimeOut(500);
		int salt = 0;
		String line = "";

		while (true)
		{
			String type = net.waitMessage();
			if (MMSPacket.ERROR_TIMEOUT.equals(type))
			{
				String[] r;
				while ("R".equals(line) && (r = mReports.poll()) != null)
				{
					if (!net.answerEncrypted("E", r[0], r[1], r[1].matches("01\\d{8,9}") ? "1000" : "2000", Timex.toFormat14(), "LGT"))
					{
						mReports.add(r);
						break;
					}
					Util.log("RPT U=[{}] K=[{}] DA=[{}]", mId, r[0], r[1]);
				}
			}
			else if ("I".equals(type))
			{
				salt = mRandom.nextInt(Integer.MAX_VALUE);
				net.answer("J", String.valueOf(salt));
			}
			else if ("A".equals(type))
			{
				String expected = new SessionEncrypt().getPwd(net.getInt(LGUMMSField.Auth), salt, mPwd);
				boolean ok = mId.equals(net.getString(LGUMMSField.Id)) && net.getString(LGUMMSField.Pwd).equals(expected);
				Util.log("BIND U=[{}] L=[{}] R=[{}]", net.getString(LGUMMSField.Id), net.getString(LGUMMSField.LineType), ok);
				if (!ok)
				{
					net.answer("B", "1");
					break;
				}
				if (!bindAck(net))
					break;
				line = net.getString(LGUMMSField.LineType);
			}
			else if ("C".equals(type) && net.decryptContent() == 0)
			{
				String msg_seq = net.getString(LGUMMSField.MsgSeq);
				// the first recipient's phone follows the fixed fields of the submit
				String phone = NetByte.decodeString(net.getReadStream(), 8 + net.fixedSize("C"), 32);
				net.answerEncrypted("D", msg_seq, "1000");
				Util.log("DLV U=[{}] K=[{}] DA=[{}]", mId, msg_seq, phone);
				mReports.add(new String[] { msg_seq, phone });
			}
			else if ("F".equals(type) && net.decryptContent() == 0)
				Util.log("RAK U=[{}] K=[{}] R=[{}]", mId, net.getString(LGUMMSField.MsgSeq), net.getString(LGUMMSField.Code));
			else if ("i".equals(type))
				net.Pong(net.getString(LGUMMSField.Code));
			else
			{
				Util.log("unknown type=[{}] or bad body from U=[{}] err=[{}]", type, mId, net.getErrMsg());
				break;
			}
		}
		Util.log("CLOSE U=[{}] L=[{}] {}", mId, line, net.getErrMsg());
		net.close();
	}

	/** B: Code 0, then the line's new session key encrypted with the account's public key. */
	synchronized boolean bindAck(Line net)
	{
		byte[] key = new byte[32];
		mRandom.nextBytes(key);
		byte[] encrypted = mRsa.encrypt(key);
		if (encrypted == null || encrypted.length != 128 || net.setSessionKey(key) < 0)
		{
			Util.log("can't encrypt the session key with a 1024-bit RSA key. err=[{}]", mRsa.getErrMsg() + net.getErrMsg());
			return false;
		}
		return net.answer("B", "0", encrypted);
	}

	/** The relay's side of a line: it sends the types the agent's side reads. */
	static class Line extends LGUMMSPacket
	{
		Line(Socket socket)
		{
			super(socket);
		}

		boolean answer(String type, String... values)
		{
			return send(type, values);
		}

		/** The type's fields, then the bytes. */
		boolean answer(String type, String code, byte[] tail)
		{
			byte[] fixed = encode(type, code);
			byte[] body = new byte[fixed.length + tail.length];
			System.arraycopy(fixed, 0, body, 0, fixed.length);
			System.arraycopy(tail, 0, body, fixed.length, tail.length);
			return send(type, body);
		}

		boolean answerEncrypted(String type, String... values)
		{
			return sendEncrypted(type, encode(type, values));
		}

		int fixedSize(String type)
		{
			return encode(type).length;
		}
	}

	public static void main(String[] args) throws Exception
	{
		Hashtable<String, String> arg = Util.parseArguments(args);
		if (arg.get("port") == null || arg.get("pubkey") == null)
		{
			Util.llog("Usage : java " + LGUMMSSecureRelay.class.getName() + " -port:7002 -pubkey:<id>.pub [-id:mms01] [-pwd:mms01pw]");
			return;
		}
		String id = arg.get("id"), pwd = arg.get("pwd");
		LGUMMSSecureRelay relay = new LGUMMSSecureRelay(Util.atoi(arg.get("port")), Filex.getText(arg.get("pubkey")),
				id == null ? "mms01" : id, pwd == null ? "mms01pw" : pwd);
		relay.start();
		Thread.currentThread().join();
	}
}
