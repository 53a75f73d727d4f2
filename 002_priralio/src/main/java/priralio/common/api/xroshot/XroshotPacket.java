package priralio.common.api.xroshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import bririvio.log.Logx;
import bririvio.net.Net;
import bririvio.security.SHA;

/**
 * Xroshot relay protocol: XML messages over TCP, each a UTF-8 document
 * &lt;Message method="..."&gt;&lt;Name&gt;value&lt;/Name&gt;...&lt;/Message&gt; ended by a 0 byte.
 * The client sends req_auth (answer: Result, Time), req_regist (login; answer res_regist: Result,
 * SessionID, SendLimitPerSecond), req_send_message (answers: any, then res_send_message_all),
 * req_ping (res_ping), req_storage (AuthTicket, Path), req_finish_upload, and res_report to each
 * req_report the relay pushes. Images go to the storage by HTTP POST (fileUpload), and the relay's
 * address may be looked up by HTTP GET (recommend).
 */
public class XroshotPacket extends Net {
	String mId = null;
	String mPwd = null;
	String mClientId = null;
	/** 128 characters of the cert file, at the position sent with the login. */
	String mCertKey = null;
	Logx mLog = null;

	/**
	 * Bytes of a message not yet ended by 0, kept across reads that time out. connect empties it.
	 */
	ByteArrayOutputStream mPending = new ByteArrayOutputStream();
	/**
	 * Root of the last message parsed. A parse error leaves the previous one here.
	 */
	Element mLastElement = null;

	public XroshotPacket(String id, String pwd, String clientId, String certKey, Logx log) {
		mId = id;
		mPwd = pwd;
		mClientId = clientId;
		mCertKey = certKey;
		mLog = log;
	}

	/**
	 * Asks the address service which relay to use: its XML answer holds Address and Port.
	 * @return {"Address","Port"}, or null on failure
	 */
	public HashMap<String, String> recommend(String masUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(masUrl).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			Element root = new SAXBuilder().build(conn.getInputStream()).getRootElement();
			// Both are needed; a missing one gives null rather than a partial map.
			if (root.getChildTextTrim("Address") == null || root.getChildTextTrim("Port") == null) {
				setErrMsg("no Address or Port from [{}]", masUrl);
				return null;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Address", root.getChildTextTrim("Address"));
			map.put("Port", root.getChildTextTrim("Port"));
			return map;
		} catch (Exception e) {
			setErrMsg("can't recommend. url=[{}] E=[{}]", masUrl, e.toString());
			return null;
		}
	}

	/** @return 0, or -1 when the connection fails */
	public int connect(String ip, int port, int soTimeout) {
		// Bytes left over from an earlier connection must not prefix the first message of this
		// one.
		mPending.reset();
		setHostInfo(ip, port);
		// The socket timeout also sets how long nextMsg waits before returning 0.
		return makeSocket() && setSoTimeOut(soTimeout) ? 0 : -1;
	}

	public int reqAuth() {
		return send("req_auth", "ClientID", mClientId, "ID", mId);
	}

	/** Password is the Base64 SHA-256 of the password, the auth Time and the cert key. */
	public int reqLogin(String time, int certkeyPos) {
		// The hash input is password, then Time, then cert key. The same Time is sent alongside
		// it, and changing the order changes the digest.
		return send("req_regist", "ClientID", mClientId, "ID", mId, "Password", new SHA(256).encryptToBase64(mPwd + time + mCertKey),
				"Time", time, "CertKeyPosition", String.valueOf(certkeyPos));
	}

	/**
	 * Sends a message with the given fields and files: uploaded ones by their Path, others
	 * inline in Base64. Subject comes escaped from the senders.
	 */
	public int reqSend(HashMap<String, String> params, ArrayList<XroshotAttach> attach_list) {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Subject is not escaped again. Escaping twice would turn &amp; into &amp;amp;.
			element(body, e.getKey(), "Subject".equals(e.getKey()) ? e.getValue() : escape(e.getValue()));
		}
		try {
			// A null list sends no files.
			for (int i = 0; attach_list != null && i < attach_list.size(); i++) {
				XroshotAttach attach = attach_list.get(i);
				body.append("<File>");
				element(body, "Name", escape(attach.getContentName()));
				element(body, "Type", attach.getContentType());
				// Uploaded files go by Path; the rest are read whole and sent inline.
				if (attach.getUploadPath() != null) {
					element(body, "Path", escape(attach.getUploadPath()));
				} else {
					element(body, "Data", Base64.getEncoder().encodeToString(Files.readAllBytes(new File(attach.getContentFileName()).toPath())));
				}
				body.append("</File>");
			}
		} catch (Exception e) {
			setErrMsg("can't read attachment E=[{}]", e.toString());
			return -1;
		}
		return sendXml("req_send_message", body);
	}

	public int resReport(String jobId) {
		return send("res_report", "JobID", jobId);
	}

	public int reqPing() {
		return send("req_ping");
	}

	public int reqStorage(String msgKey, String name) {
		return send("req_storage", "CustomMessageID", msgKey, "FileName", name);
	}

	public int reqFinishUpload(String msgKey, String uploadPath, long length) {
		return send("req_finish_upload", "CustomMessageID", msgKey, "Path", uploadPath, "FileSize", String.valueOf(length));
	}

	/**
	 * Posts the file to the storage at uploadAddr, with its AuthTicket and Path as headers.
	 * @return {"Code"} of the answer, or null on failure
	 */
	public HashMap<String, String> fileUpload(String uploadPath, String uploadAddr, String file, String ticket) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uploadAddr).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("AuthTicket", ticket);
			conn.setRequestProperty("Path", uploadPath);
			OutputStream out = conn.getOutputStream();
			// The whole file is read into memory for the post.
			out.write(Files.readAllBytes(new File(file).toPath()));
			out.close();
			// Only 200 counts as success, and the returned map holds just that code.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				setErrMsg("upload of [{}] answered [{}]", file, code);
				return null;
			}
			HashMap<String, String> res = new HashMap<String, String>();
			res.put("Code", String.valueOf(code));
			return res;
		} catch (Exception e) {
			setErrMsg("can't upload [{}] to [{}] E=[{}]", file, uploadAddr, e.toString());
			return null;
		}
	}

	/**
	 * Reads the next message; a message cut by the socket timeout is kept for the next call.
	 * @return 1 one message (lastElement), 0 none within the socket timeout, -1 error
	 */
	public int nextMsg() {
		byte[] one = new byte[1];
		// Reads one byte at a time, so nothing past the 0 that ends a message is consumed.
		while (true) {
			int n_res = read(one, 0, 1);
			// The partial message stays in mPending, and the next call continues from it.
			if (n_res == TIMEOUT) {
				return 0;
			}
			if (n_res < 0) {
				return -1;
			}
			// 0 ends a message. UTF-8 uses a 0 byte for no character but NUL, so it does not occur
			// inside the text.
			if (one[0] != 0) {
				mPending.write(one[0]);
				continue;
			}
			byte[] doc = mPending.toByteArray();
			// Emptied before parsing, so a malformed message is dropped and does not spoil the
			// next.
			mPending.reset();
			mLog.debug("XROSHOT RECV [{}]", new String(doc, StandardCharsets.UTF_8));
			try {
				mLastElement = new SAXBuilder().build(new ByteArrayInputStream(doc)).getRootElement();
			} catch (Exception e) {
				setErrMsg("invalid message E=[{}]", e.toString());
				return -1;
			}
			return 1;
		}
	}

	/** Root of the last message read; its attribute "method" tells what it is. */
	public Element lastElement() {
		return mLastElement;
	}

	/** Sends a message of the given method with name/value pairs as its fields. */
	public int send(String method, String... nameValues) {
		StringBuilder body = new StringBuilder();
		// Fields are read in pairs; an odd trailing name is ignored.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			element(body, nameValues[i], escape(nameValues[i + 1]));
		}
		return sendXml(method, body);
	}

	int sendXml(String method, StringBuilder body) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message method=\"" + method + "\">" + body + "</Message>";
		mLog.debug("XROSHOT SEND [{}]", xml);
		byte[] doc = xml.getBytes(StandardCharsets.UTF_8);
		// The extra byte stays 0 from the new array and ends the message.
		byte[] packet = new byte[doc.length + 1];
		System.arraycopy(doc, 0, packet, 0, doc.length);
		return write(packet) ? 0 : -1;
	}

	static void element(StringBuilder sb, String name, String value) {
		// A null value gives an empty element, <Name></Name>.
		sb.append('<').append(name).append('>').append(value == null ? "" : value).append("</").append(name).append('>');
	}

	static String escape(String s) {
		// & is replaced first so the & of entities added later is not escaped again: "<" gives
		// "&lt;", not "&amp;lt;".
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
