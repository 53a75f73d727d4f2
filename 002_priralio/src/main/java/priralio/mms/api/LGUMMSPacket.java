package priralio.mms.api;

import static priralio.mms.api.LGUMMSField.*;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;

import javax.crypto.spec.IvParameterSpec;

import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;

import bririvio.security.AES;
import bririvio.util.NetByte;

/**
 * LGU+ MMS relay protocol. Types: a/b bind, I/J service (session salt), A/B secure bind (B is
 * followed by the 128-byte RSA-encrypted session key), c/d submit, e/f report, i/j ping, and
 * C/D/E/F, the forms of c/d/e/f whose body is AES-encrypted with the session key.
 * A submit is followed by RcvCnt times (Phone 32, Callback 32), then FileCnt times
 * (Type 1, Name 20, Size INT 4, the bytes).
 */
public class LGUMMSPacket extends MMSPacket
{
	AES mAes = null;

	public LGUMMSPacket(String ip, int port)
	{
		super(ip, port);
		register();
	}

	public LGUMMSPacket(Socket socket)
	{
		super(socket);
		register();
	}

	void register()
	{
		schema("a", LineType, 1, Id, 20, Pwd, 64, Auth, 4, Version, 32);
		schema("A", LineType, 1, Id, 20, Pwd, 64, Auth, 4, Cipher, 4, Version, 32);
		schema("b", Code, 4);
		schema("B", Code, 4);
		schema("I");
		schema("J", Code, 12);
		schema("c", MsgSeq, 20, RcvCnt, 4, TextType, 1, ContentType, 10, SubId, 20, Subject, 120, Msg, 2000, Callback, 32, FileCnt, 4);
		schema("C", MsgSeq, 20, RcvCnt, 4, TextType, 1, ContentType, 10, SubId, 20, Subject, 120, Msg, 2000, Callback, 32, FileCnt, 4, Encrypt, 1);
		for (String type : new String[] { "d", "D", "f", "F" })
		{
			schema(type, MsgSeq, 20, Code, 4);
		}
		schema("e", MsgSeq, 20, Phone, 32, Code, 4, DoneDate, 14, Telecom, 8);
		schema("E", MsgSeq, 20, Phone, 32, Code, 4, DoneDate, 14, Telecom, 8);
		schema("i", Code, 4);
		schema("j", Code, 4);
	}

	public boolean BindReq(String line_type, String id, String pwd, String auth, String version)
	{
		return send("a", line_type, id, pwd, auth, version);
	}

	public boolean BindReq(String line_type, String id, String pwd, String auth, String cipher, String version)
	{
		return send("A", line_type, id, pwd, auth, cipher, version);
	}

	public boolean BindRes(String code)
	{
		return send("b", code);
	}

	public boolean ServiceReq()
	{
		return send("I");
	}

	public int SubmitReq(String msg_key, String rcv_cnt, String text_type, String content_type, String sub_id, String subject, String msg,
			String callback, ArrayList<MMSRcv> rcv_list, ArrayList<Attach> attach_list)
	{
		byte[] body = submitBody("c", rcv_list, attach_list, msg_key, rcv_cnt, text_type, content_type, sub_id, subject, msg, callback,
				String.valueOf(attach_list.size()));
		return body != null && send("c", body) ? 0 : -1;
	}

	public int SubmitReq(String msg_key, String rcv_cnt, String text_type, String content_type, String sub_id, String subject, String msg,
			String callback, String enc_flag, ArrayList<MMSRcv> rcv_list, ArrayList<Attach> attach_list)
	{
		byte[] body = submitBody("C", rcv_list, attach_list, msg_key, rcv_cnt, text_type, content_type, sub_id, subject, msg, callback,
				String.valueOf(attach_list.size()), enc_flag);
		return body != null && sendEncrypted("C", body) ? 0 : -1;
	}

	byte[] submitBody(String type, ArrayList<MMSRcv> rcv_list, ArrayList<Attach> attach_list, String... values)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] fixed = encode(type, values);
		out.write(fixed, 0, fixed.length);
		for (MMSRcv rcv : rcv_list)
		{
			byte[] b = new byte[64];
			NetByte.encodeString(rcv.getPhone() == null ? "" : rcv.getPhone(), b, 0, 32);
			NetByte.encodeString(rcv.getCallback() == null ? "" : rcv.getCallback(), b, 32, 32);
			out.write(b, 0, b.length);
		}
		return writeAttachments(out, attach_list);
	}

	public boolean SubmitRes(String msg_seq, String code)
	{
		return send("d", msg_seq, code);
	}

	public boolean ReportReq(String msg_seq, String phone, String code, String done_date, String telecom)
	{
		return send("e", msg_seq, phone, code, done_date, telecom);
	}

	/**
	 * Sent encrypted (F) once a session key is set.
	 */
	public boolean ReportRes(String msg_seq, String code)
	{
		return mAes == null ? send("f", msg_seq, code) : sendEncrypted("F", encode("F", msg_seq, code));
	}

	public boolean Ping(String code)
	{
		return send("i", code);
	}

	public boolean Pong(String code)
	{
		return send("j", code);
	}

	/**
	 * @return 0, or -1 when the key is not a valid AES key.
	 */
	public int setSessionKey(byte[] key)
	{
		mAes = new AES("AES/CBC/PKCS5Padding");
		if (mAes.setKey(key) < 0)
		{
			setErrMsg(mAes.getErrMsg());
			mAes = null;
			return -1;
		}
		return 0;
	}

	boolean sendEncrypted(String type, byte[] body)
	{
		if (mAes == null)
		{
			setErrMsg("session key is not set");
			return false;
		}
		byte[] enc = mAes.encrypt(body, new IvParameterSpec(new byte[16]));
		if (enc == null)
		{
			setErrMsg("can't encrypt. err=[{}]", mAes.getErrMsg());
			return false;
		}
		return send(type, enc);
	}

	/**
	 * Decrypts the body of the last message read in place, so its fields can be read.
	 * @return 0, or -1 on failure.
	 */
	public int decryptContent()
	{
		if (mAes == null)
		{
			setErrMsg("session key is not set");
			return -1;
		}
		byte[] body = new byte[mReadStream.length - HEADER_SIZE];
		System.arraycopy(mReadStream, HEADER_SIZE, body, 0, body.length);
		byte[] dec = mAes.decrypt(body, new IvParameterSpec(new byte[16]));
		if (dec == null)
		{
			setErrMsg("can't decrypt. err=[{}]", mAes.getErrMsg());
			return -1;
		}
		byte[] stream = new byte[HEADER_SIZE + dec.length];
		System.arraycopy(mReadStream, 0, stream, 0, HEADER_SIZE);
		System.arraycopy(dec, 0, stream, HEADER_SIZE, dec.length);
		mReadStream = stream;
		return 0;
	}
}
