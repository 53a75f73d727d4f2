/*
 * Stand-in for the Xroshot relay and its web services, which can't be had here. On 127.0.0.1 it
 * plays:
 * - the TCP relay, with the agent's own XroshotPacket: req_auth (answers its Time), req_regist
 *   (the login: an account it serves, whose Password is the Base64 SHA-256 of the password, that
 *   Time and the 128 characters of the account's cert at CertKeyPosition; any other login is
 *   answered Result 1), req_storage (a ticket and a path), req_finish_upload, req_ping, and for each
 *   req_send_message the two answers res_send_message and res_send_message_all. Its report
 *   (req_report) is pushed once the line has been quiet for a moment, and again every 10 s until
 *   res_report acknowledges its JobID. It reaches mobile numbers (01 and 8 or 9 digits) with Result
 *   0 and reports any other number failed with Result 22;
 * - on the HTTP port, the address lookup (GET /mas: Address and Port of the TCP relay) and the
 *   storage upload (POST /upload with the AuthTicket and Path that req_storage gave; the bytes
 *   it got are stored as DIR/Path).
 *
 *   java stubs.xroshot.XroshotRelay -port:N -http:M -cert:FILE,FILE [-id:xsms,xmms] [-pwd:pw,pw] [-dir:DIR] [-net:SKT] [-log:DIR]
 *
 * -id:, -pwd:, -cert: the accounts served, paired by position: id, password and the path of the
 * .cert file the agent's session signs its login with (conf/<sms|mms>/pem/<id>.cert of its home).
 * -dir: upload storage (default: current folder). -net: the network put in the reports.
 * -log: folder of xroshot-relay.log (default: current folder).
 */
package stubs.xroshot;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import priralio.common.api.xroshot.XroshotPacket;
import stubs.Listener;

import bririvio.log.Logx;
import bririvio.security.SHA;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

public class XroshotRelay {
	/** Reports not yet acknowledged, per login id: JobID -> {CustomMessageID, last push millis, Result}. */
	final Map<String, Map<String, String[]>> mReports = new ConcurrentHashMap<String, Map<String, String[]>>();
	/** Upload tickets given by req_storage: AuthTicket -> Path. */
	final Map<String, String> mTickets = new ConcurrentHashMap<String, String>();
	/** Accounts served: id -> {password, cert file}. */
	final Map<String, String[]> mAccounts = new ConcurrentHashMap<String, String[]>();
	final AtomicLong mSeq = new AtomicLong();
	File mDir = null;
	String mNet = null;
	Logx mLog = null;

	public static void main(String[] args) throws Exception {
		Hashtable<String, String> arg = Util.parseArguments(args);
		final XroshotRelay relay = new XroshotRelay();
		relay.mDir = new File(arg.containsKey("dir") ? arg.get("dir") : ".");
		relay.mNet = arg.containsKey("net") ? arg.get("net") : "SKT";
		relay.mLog = new Logx(arg.containsKey("log") ? arg.get("log") : ".", "xroshot-relay.log", "[HH:mm:ss:SSS]");
		relay.mLog.level("DEBUG");
		String[] ids = (arg.containsKey("id") ? arg.get("id") : "xsms,xmms").split(",");
		String[] pwds = (arg.containsKey("pwd") ? arg.get("pwd") : "pw,pw").split(",");
		String[] certs = arg.get("cert").split(",");
		for (int i = 0; i < ids.length; i++) {
			relay.mAccounts.put(ids[i], new String[] {pwds[i], certs[i]});
		}
		// the agent reads its answers with a 100 ms timeout: load the XML parser before it connects
		new SAXBuilder().build(new StringReader("<Message>" + Timex.toFormat14() + "</Message>"));
		final ServerSocket server = Listener.listen(Util.atoi(arg.get("port")));

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Util.atoi(arg.get("http"))), 0);
		http.createContext("/mas", ex -> answer(ex, 200, "<Response><Address>127.0.0.1</Address><Port>" + server.getLocalPort() + "</Port></Response>"));
		http.createContext("/upload", relay::upload);
		http.start();
		relay.mLog.info("XroshotRelay listens on 127.0.0.1:{} and http://127.0.0.1:{}/", server.getLocalPort(), http.getAddress().getPort());

		Listener.accept(server, relay::line);
		Thread.currentThread().join();
	}

	void upload(HttpExchange ex) throws IOException {
		String ticket = ex.getRequestHeaders().getFirst("AuthTicket");
		String path = ticket == null ? null : mTickets.remove(ticket);
		if (path == null || !path.equals(ex.getRequestHeaders().getFirst("Path"))) {
			mLog.warn("UPLOAD refused. ticket=[{}] path=[{}]", ticket, ex.getRequestHeaders().getFirst("Path"));
			answer(ex, 403, "<Response><Code>403</Code></Response>");
			return;
		}
		File file = new File(mDir, path);
		file.getParentFile().mkdirs();
		Files.copy(ex.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		mLog.info("UPLOAD P=[{}] S=[{}]", path, file.length());
		answer(ex, 200, "<Response><Code>0</Code></Response>");
	}

	static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	void line(Socket sock) {
		XroshotPacket net = new XroshotPacket("", "", "", "", mLog);
		net.setSocket(sock);
		net.setSoTimeOut(300);
		String id = null;
		String time = null;
		while (true) {
			int n_res = net.nextMsg();
			if (n_res < 0) {
				break;
			}
			if (n_res == 0) {
				if (id != null) {
					pushReport(net, id);
				}
				continue;
			}
			Element msg = net.lastElement();
			String method = msg.getAttributeValue("method");
			String key = msg.getChildTextTrim("CustomMessageID");
			if ("req_auth".equals(method)) {
				time = Timex.toFormat14();
				net.send("res_auth", "Result", "0", "Time", time);
			} else if ("req_regist".equals(method)) {
				String[] account = mAccounts.get(msg.getChildTextTrim("ID"));
				String cert = account == null ? null : Filex.getText(account[1]);
				int pos = Util.atoi(msg.getChildTextTrim("CertKeyPosition"));
				if (cert == null || pos < 0 || pos + 128 > cert.length()
						|| !new SHA(256).encryptToBase64(account[0] + time + cert.substring(pos, pos + 128)).equals(msg.getChildTextTrim("Password"))) {
					mLog.warn("LOGIN refused. U=[{}]", msg.getChildTextTrim("ID"));
					net.send("res_regist", "Result", "1");
				} else {
					id = msg.getChildTextTrim("ID");
					net.send("res_regist", "Result", "0", "SessionID", String.valueOf(mSeq.incrementAndGet()), "SendLimitPerSecond", "10");
				}
			} else if ("req_storage".equals(method)) {
				String ticket = UUID.randomUUID().toString();
				String path = new File(key).getName() + "/" + new File(msg.getChildTextTrim("FileName")).getName();
				mTickets.put(ticket, path);
				net.send("res_storage", "Result", "0", "AuthTicket", ticket, "Path", path);
			} else if ("req_finish_upload".equals(method)) {
				mLog.info("FINISH P=[{}] S=[{}] STORED=[{}]", msg.getChildTextTrim("Path"), msg.getChildTextTrim("FileSize"), new File(mDir, msg.getChildTextTrim("Path")).length());
				net.send("res_finish_upload", "Result", "0");
			} else if ("req_send_message".equals(method)) {
				net.send("res_send_message", "Result", "0", "CustomMessageID", key);
				net.send("res_send_message_all", "CustomMessageID", key, "Result", "0", "Time", Timex.toFormat14());
				String da = msg.getChildTextTrim("ReceiveNumber");
				mLog.info("DLV U=[{}] K=[{}] DA=[{}] FILES=[{}]", id, key, da, msg.getChildren("File").size());
				reports(id).put(String.valueOf(mSeq.incrementAndGet()), new String[] {key, "0", da.matches("01\\d{8,9}") ? "0" : "22"});
			} else if ("req_ping".equals(method)) {
				net.send("res_ping", "Result", "0");
			} else if ("res_report".equals(method)) {
				reports(id).remove(msg.getChildTextTrim("JobID"));
			}
		}
		mLog.info("CLOSE U=[{}] err=[{}]", id, net.getErrMsg());
		net.close();
	}

	Map<String, String[]> reports(String id) {
		return mReports.computeIfAbsent(id, k -> new ConcurrentHashMap<String, String[]>());
	}

	/** Pushes the first report that was never pushed or not acknowledged for 10 s. */
	void pushReport(XroshotPacket net, String id) {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, String[]> e : reports(id).entrySet()) {
			String[] report = e.getValue();
			if (now - Util.atol(report[1]) > 10000) {
				report[1] = String.valueOf(now);
				net.send("req_report", "CustomMessageID", report[0], "Result", report[2], "Time", Timex.toFormat14(), "TelcoInfo", mNet, "JobID", e.getKey());
				return;
			}
		}
	}
}
