package priralio.common.api.skn;

import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import bririvio.net.Net;
import bririvio.util.NetByte;

/**
 * SKN SMS relay protocol (SMGP/2.0.5), shared by SKNMMSPacket. A message is a 4-byte big-endian
 * body length and a UTF-8 body of "NAME:value" lines, the first being COMMAND:&lt;command&gt;.
 * In values, '\' , CR and LF are written as \\, \r and \n.
 * <pre>
 * AUTH (ID PWD REPORT_LINE VERSION)   -> AUTH_ACK (CODE, 100 = ok)
 * SUBMIT                              -> ACK (KEY CODE DATA)
 * REPORT (KEY CODE DATE DATA NET)     -> REPORT_ACK (KEY CODE DATA)
 * PING                                -> PONG
 * </pre>
 * waitMessage returns the command, "400" on a read timeout, "ERR_SOCKET" or "ERR_PACKET".
 */
public class SKNSMSPacket extends Net {
	public final static String COMMAND = "COMMAND";
	final static Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * 16 MiB, 16,777,216 bytes. Longer or empty bodies are refused before the buffer is allocated.
	 */
	final static int MAX_BODY = 16 * 1024 * 1024;

	/**
	 * Holds fields of the last message only. waitMessage clears it first, so after an error
	 * getString gives null.
	 */
	Map<String, String> mRead = new HashMap<String, String>();

	public SKNSMSPacket(String ip, int port) {
		super(ip, port);
	}

	public SKNSMSPacket(Socket socket) {
		super(socket);
	}

	/**
	 * Logs in: the line is the report line when isRptLine is "Y".
	 * @return 0, or -1 on a send error or refusal
	 */
	public int Auth(String id, String pwd, String isRptLine, String version) {
		Map<String, String> data = new HashMap<String, String>();
		data.put(SKNSMSField.ID, id);
		data.put(SKNSMSField.PWD, pwd);
		data.put(SKNSMSField.REPORT_LINE, isRptLine);
		data.put(SKNSMSField.VERSION, version);
		if (!send("AUTH", data)) {
			return -1;
		}
		String s_res = waitMessage();
		// A timeout ("400"), socket error or any other reply fails the login just as a refusal
		// does.
		if (!"AUTH_ACK".equals(s_res) || !"100".equals(getString(SKNSMSField.CODE))) {
			setErrMsg("auth refused. res=[{}] code=[{}] err=[{}]", s_res, getString(SKNSMSField.CODE), getErrMsg());
			return -1;
		}
		return 0;
	}

	/** Sends the given command ("PING") with no fields. */
	public boolean Ping(String ping) {
		return send(ping, new HashMap<String, String>());
	}

	/**
	 * @param type "SEND", or "URL" for a URL message
	 * @return 0, or -1 on a send error
	 */
	public int SubmitReq(String receiver, String msg, String callback, String key, String type) {
		Map<String, String> data = new HashMap<String, String>();
		data.put(SKNSMSField.RECEIVER, receiver);
		data.put(SKNSMSField.MSG, msg);
		data.put(SKNSMSField.CALLBACK, callback);
		data.put(SKNSMSField.KEY, key);
		data.put(SKNSMSField.TYPE, type);
		return send("SUBMIT", data) ? 0 : -1;
	}

	public boolean ReportRes(String key, String code, String data) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put(SKNSMSField.KEY, key);
		fields.put(SKNSMSField.CODE, code);
		fields.put(SKNSMSField.DATA, data);
		return send("REPORT_ACK", fields);
	}

	/** Writes one message; null values are left out. */
	public boolean send(String command, Map<String, String> fields) {
		// COMMAND always comes first. The order of the other fields follows the HashMap and is not
		// fixed.
		StringBuilder sb = new StringBuilder(COMMAND).append(':').append(command).append('\n');
		for (Map.Entry<String, String> e : fields.entrySet()) {
			// A null value leaves the field out, so the reader gets null for it rather than an
			// empty string.
			if (e.getValue() != null) {
				// Backslashes are escaped first so those added for CR and LF are not doubled. A
				// value of a, LF, b is sent as a\nb, and a\b as a\\b.
				sb.append(e.getKey()).append(':').append(e.getValue().replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")).append('\n');
			}
		}
		// The length counts UTF-8 bytes, not chars: é takes 2 bytes.
		byte[] body = sb.toString().getBytes(UTF8);
		byte[] packet = new byte[4 + body.length];
		// Big-endian length in bytes 0 to 3: a 300-byte body gives 00 00 01 2C.
		NetByte.encodeInt(body.length, packet, 0);
		System.arraycopy(body, 0, packet, 4, body.length);
		return write(packet);
	}

	public String waitMessage() {
		mRead.clear();
		byte[] head = new byte[4];
		int n_res = read(head, 0, 4);
		if (n_res == TIMEOUT) {
			return "400";
		}
		if (n_res < 0) {
			return "ERR_SOCKET";
		}
		int body_len = NetByte.decodeInt(head, 0);
		// A header with its top bit set decodes as a negative length and is refused here.
		if (body_len <= 0 || body_len > MAX_BODY) {
			setErrMsg("body len=[{}] is invalid", body_len);
			return "ERR_PACKET";
		}
		byte[] body = new byte[body_len];
		if (read(body, 0, body_len) < 0) {
			return "ERR_SOCKET";
		}
		// Lines are split on LF only; escaping keeps LF out of values.
		for (String line : new String(body, UTF8).split("\n")) {
			int pos = line.indexOf(':');
			// Lines without ':', or starting with it, are ignored. A value may hold further ':'.
			if (pos > 0) {
				// A later field of the same name replaces an earlier one.
				mRead.put(line.substring(0, pos), unescape(line.substring(pos + 1)));
			}
		}
		String command = mRead.get(COMMAND);
		if (command == null) {
			setErrMsg("no command in the message");
			return "ERR_PACKET";
		}
		return command;
	}

	static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Any other escaped char stands for itself, so \\ gives \. A lone trailing backslash
			// is kept as it is.
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** A field of the last message read, or null. */
	public String getString(String name) {
		return mRead.get(name);
	}
}
