package priralio.mms.sim;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;

import bririvio.util.Util;

/**
 * LGU+ MMS relay simulator: accepts a line, reads its bind and hands a send line to
 * SimMMSRelaySender and a report line ("R") to SimMMSRelayReceiver of the same id.
 */
public class SimMMSRelay {

	/** Reports still to be sent, per user id: user id, then message key, then report fields. */
	public Hashtable<String, Hashtable<String, Hashtable<String, String>>> mReport = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();

	public void execute(Hashtable<String, String> ht_args) throws Exception {
		int port = Util.atoi(ht_args.get("port"));

		ServerSocket server_socket = new ServerSocket(port);

		Util.log(getClass().getSimpleName() + " starts. with port=[" + port + "]");

		while (true) {
			Socket sock = server_socket.accept();

			Util.llog(sock);

			distributor(sock);
		}
	}

	public synchronized Hashtable<String, Hashtable<String, String>> getReport(String id) {
		Hashtable<String, Hashtable<String, String>> report = mReport.get(id);

		if (report == null) {
			report = new Hashtable<String, Hashtable<String, String>>();

			mReport.put(id, report);
		}

		return report;
	}

	void distributor(Socket sock) {
		LGUMMSPacket net = new LGUMMSPacket(sock);

		String type = net.waitMessage();

		if ("a".equals(type) == false) {
			Util.llog("[ERROR] invalid header type=[" + type + "] err=[" + net.getErrMsg() + "]");
			net.close();
			return;
		}

		String id = net.getString(LGUMMSField.Id);

		net.BindRes("0");

		if ("R".equals(net.getString(LGUMMSField.LineType))) {
			new Thread(new SimMMSRelayReceiver(this, id, net)).start();
		} else {
			new Thread(new SimMMSRelaySender(this, id, net)).start();
		}
	}

	public static void main(String[] args) {
		try {
			new SimMMSRelay().execute(Util.parseArguments(args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
