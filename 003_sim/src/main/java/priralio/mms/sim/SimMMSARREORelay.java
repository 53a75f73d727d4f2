/*
 * Accepts TCP connections on the port given by the "port" argument and expects each to open with a
 * type "30" bind message. It answers the bind with result "1000" and hands the connection to a
 * receiver thread keyed by the bind's user ID. Per-ID report tables in mReport are shared between
 * those threads through the synchronized getReport.
 */
package priralio.mms.sim;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import priralio.mms.api.arreo.ARREOMMSField;
import priralio.mms.api.arreo.ARREOMMSPacket;

import bririvio.util.Util;

public class SimMMSARREORelay {

	/**
	 * Maps a user ID to its pending reports, each keyed by message sequence, so connections bound
	 * with the same ID see one table.
	 */
	public Hashtable<String, Hashtable<String, Hashtable<String, String>>> mReport = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();

	public void execute(Hashtable<String, String> ht_args) throws Exception {
		int port = Util.atoi(ht_args.get("port"));

		ServerSocket server_socket = new ServerSocket(port);
		Socket sock = null;

		Util.log(getClass().getSimpleName() + " starts. with port=[" + port + "]");

		while (true) {
			sock = server_socket.accept();
			
			if (sock == null) {
				break;
			}

			Util.llog(sock);

			distributor(sock);
		}
	}

	/**
	 * Creates and stores an empty table on an ID's first use, so a later connection with that ID
	 * gets the same table and any reports still queued in it.
	 */
	public synchronized Hashtable<String, Hashtable<String, String>> getReport(String id) {
		Hashtable<String, Hashtable<String, String>> report = mReport.get(id);

		if (report == null) {
			report = new Hashtable<String, Hashtable<String, String>>();

			mReport.put(id, report);
		}

		return report;
	}

	/**
	 * Runs on the accepting thread, so the bind read blocks further accepts until it returns; only
	 * the per-connection work after the bind moves to its own thread.
	 */
	void distributor(Socket sock) throws Exception {
		ARREOMMSPacket net = null;
		net = new ARREOMMSPacket(sock);

		String type = net.waitMessage();

		if ("30".equals(type) == false) {
			Util.llog("[ERROR] invalid header type=[" + type + "] err=[" + net.getErrMsg() + "]");
			return;
		}

		String id = net.getString(ARREOMMSField.UserID);

		net.BindRes("1000");

		new Thread(new SimMMSARREORelayReceiver(this, id, net)).start();
	}

	public static void main(String[] args) {
		try {
			new SimMMSARREORelay().execute(Util.parseArguments(args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
