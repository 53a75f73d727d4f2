/*
 * Stand-in for the SKN SMS/MMS relay ("SMGP/2.0.5"), which can't be had here. It listens on
 * 127.0.0.1 and speaks the agent's own SKNMMSPacket framing. Each line logs in with AUTH: an id and
 * password of its accounts gets AUTH_ACK 100, any other AUTH_ACK 400 and the line closed. A send
 * line (REPORT_LINE "N") gets an ACK for each SUBMIT; the line of the same id that logged in as
 * report line ("Y") then gets a REPORT for each accepted submit, until its REPORT_ACK answers 100:
 * 100 (delivered) to a mobile number (01 and 8 or 9 digits), 9002 (failed) to any other. Both lines
 * answer PING with PONG.
 *
 *   java stubs.skn.SknRelay -port:N [-id:sknsms,sknmms -pwd:pw,pw] [-retry:PHONE] [-net:SKT] [-log:DIR]
 *
 * -id:, -pwd: the accounts, paired ids and passwords (default the two above).
 * -retry: the first submit of each key to that phone is answered 4104 (retry later), a resend 100.
 * -net: the network put in the reports. -log: folder of skn-relay.log (default: current folder).
 */
package stubs.skn;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import priralio.common.api.skn.SKNMMSField;
import priralio.common.api.skn.SKNMMSPacket;
import stubs.Listener;

import bririvio.log.Logx;
import bririvio.util.Timex;
import bririvio.util.Util;

public class SknRelay {
	final static String SUCCESS = "100";
	final static String RETRY = "4104";
	final static String REFUSED = "400";
	final static String FAILED = "9002";

	/** Reports waiting for the report line, per login id. */
	final Map<String, LinkedBlockingQueue<Map<String, String>>> mReports = new ConcurrentHashMap<String, LinkedBlockingQueue<Map<String, String>>>();
	/** Keys already answered with RETRY. */
	final Set<String> mRetried = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** Passwords per login id. */
	final Map<String, String> mAccounts = new HashMap<String, String>();
	String mRetryPhone = null;
	String mNet = null;
	Logx mLog = null;

	public static void main(String[] args) throws Exception {
		Hashtable<String, String> arg = Util.parseArguments(args);
		final SknRelay relay = new SknRelay();
		String[] ids = Util.explode(arg.containsKey("id") ? arg.get("id") : "sknsms,sknmms", ",");
		String[] pwds = Util.explode(arg.containsKey("pwd") ? arg.get("pwd") : "pw,pw", ",");
		for (int i = 0; i < ids.length && i < pwds.length; i++) {
			relay.mAccounts.put(ids[i], pwds[i]);
		}
		relay.mRetryPhone = arg.get("retry");
		relay.mNet = arg.containsKey("net") ? arg.get("net") : "SKT";
		relay.mLog = new Logx(arg.containsKey("log") ? arg.get("log") : ".", "skn-relay.log", "[HH:mm:ss:SSS]");
		ServerSocket server = Listener.listen(Util.atoi(arg.get("port")));
		relay.mLog.info("SknRelay listens on 127.0.0.1:{}", server.getLocalPort());
		Listener.accept(server, sock -> relay.line(new SKNMMSPacket(sock)));
		Thread.currentThread().join();
	}

	void line(SKNMMSPacket net) {
		net.setSoTimeOut(10000);
		if (!"AUTH".equals(net.waitMessage())) {
			mLog.warn("no AUTH from [{}] err=[{}]", net.clientString(), net.getErrMsg());
			net.close();
			return;
		}
		String id = net.getString(SKNMMSField.ID);
		boolean report_line = "Y".equals(net.getString(SKNMMSField.REPORT_LINE));
		boolean known = mAccounts.get(id) != null && mAccounts.get(id).equals(net.getString(SKNMMSField.PWD));
		mLog.info("AUTH U=[{}] REPORT_LINE=[{}] V=[{}] R=[{}]", id, report_line ? "Y" : "N", net.getString(SKNMMSField.VERSION), known ? SUCCESS : REFUSED);
		net.send("AUTH_ACK", fields(SKNMMSField.CODE, known ? SUCCESS : REFUSED));
		if (!known) {
			net.close();
			return;
		}
		LinkedBlockingQueue<Map<String, String>> reports = mReports.computeIfAbsent(id, k -> new LinkedBlockingQueue<Map<String, String>>());

		net.setSoTimeOut(500);
		Map<String, String> sent = null;	// the report waiting for its REPORT_ACK
		while (true) {
			if (report_line && sent == null && (sent = reports.peek()) != null) {
				net.send("REPORT", sent);
				mLog.info("RPT U=[{}] K=[{}]", id, sent.get(SKNMMSField.KEY));
			}
			String cmd = net.waitMessage();
			if ("400".equals(cmd)) {
				continue;
			}
			if ("SUBMIT".equals(cmd)) {
				submit(net, id, reports);
			} else if ("PING".equals(cmd)) {
				net.send("PONG", fields());
			} else if ("REPORT_ACK".equals(cmd) && sent != null) {
				mLog.info("RAK U=[{}] K=[{}] R=[{}]", id, net.getString(SKNMMSField.KEY), net.getString(SKNMMSField.CODE));
				if (SUCCESS.equals(net.getString(SKNMMSField.CODE))) {
					reports.remove(sent);
				}
				sent = null;
			} else {
				mLog.info("CLOSE U=[{}] cmd=[{}] err=[{}]", id, cmd, net.getErrMsg());
				break;
			}
		}
		net.close();
	}

	void submit(SKNMMSPacket net, String id, LinkedBlockingQueue<Map<String, String>> reports) {
		String key = net.getString(SKNMMSField.KEY);
		String receiver = net.getString(SKNMMSField.RECEIVER);
		StringBuilder files = new StringBuilder();
		for (int i = 1; i <= Util.atoi(net.getString(SKNMMSField.FILECNT)); i++) {
			files.append(net.getString("FILE" + i + "_NAME")).append(' ');
		}
		String code = receiver.equals(mRetryPhone) && mRetried.add(key) ? RETRY : SUCCESS;
		net.send("ACK", fields(SKNMMSField.KEY, key, SKNMMSField.CODE, code, SKNMMSField.DATA, SUCCESS.equals(code) ? "accepted" : "retry later"));
		mLog.info("DLV U=[{}] K=[{}] DA=[{}] FILES=[{}] R=[{}]", id, key, receiver, files.toString().trim(), code);
		if (SUCCESS.equals(code)) {
			boolean mobile = receiver.matches("01\\d{8,9}");
			reports.add(fields(SKNMMSField.KEY, key, SKNMMSField.CODE, mobile ? SUCCESS : FAILED, SKNMMSField.DATE, Timex.toFormat14(), SKNMMSField.DATA, mobile ? "delivered" : "not a mobile number",
					SKNMMSField.NET, mNet, SKNMMSField.RECEIVERNUM, receiver));
		}
	}

	static Map<String, String> fields(String... nameValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			map.put(nameValues[i], nameValues[i + 1]);
		}
		return map;
	}
}
