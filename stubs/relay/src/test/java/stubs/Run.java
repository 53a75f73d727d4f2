package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import priralio.common.db.DBLogic;
import priralio.test.Home;

/** Test support for the jobs run against a stand-in relay: session.xml, certificates, waiting for rows. */
public class Run {
	/** Writes a session.xml with one account of the given type for the service (SMS, MMS); the password is the id. */
	public static void session(Home home, String service, String type, String ip, int port, String id) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<session><service name=\"" + service + "\"><type name=\"" + type + "\" num=\"1\">"
				+ code("IP", ip) + code("PORT", port == 0 ? "" : String.valueOf(port)) + code("ID", id) + code("PWD", id)
				+ code("SEND_CPS", "100") + code("SEND_RATIO", "1") + "</type></service></session>\n";
		Files.write(new File(home.dir, "conf/session.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	static String code(String id, String desc) {
		return "<code id=\"" + id + "\" desc=\"" + desc + "\"/>";
	}

	/** Makes the Xroshot login's certificate file, conf/<module>/pem/<id>.cert: any text over 128 characters. */
	public static void cert(Home home, String module, String id) throws Exception {
		File cert = new File(home.dir, "conf/" + module + "/pem/" + id + ".cert");
		cert.getParentFile().mkdirs();
		char[] text = new char[300];
		Arrays.fill(text, 'c');
		Files.write(cert.toPath(), new String(text).getBytes(StandardCharsets.UTF_8));
	}

	/** The rows of the query once it gives count rows, within 90 s; else what it gives then. */
	public static List<HashMap<String, String>> waitRows(DBLogic db, String sql, int count) throws InterruptedException {
		List<HashMap<String, String>> rows = db.select(sql);
		for (int i = 0; i < 180 && (rows == null || rows.size() < count); i++) {
			Thread.sleep(500);
			rows = db.select(sql);
		}
		return rows;
	}
}
