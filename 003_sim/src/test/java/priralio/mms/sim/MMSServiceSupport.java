package priralio.mms.sim;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import priralio.common.conf.ConfigInfo;
import priralio.mms.main.MMSMain;
import priralio.test.Home;

import bririvio.template.Statex;

/**
 * What the MMS service tests share: a home of their own with a table of its own, attachment
 * files, the service started and stopped.
 */
public abstract class MMSServiceSupport {
	@Rule
	public TemporaryFolder mFiles = new TemporaryFolder();

	Home mHome = null;
	Connection mDB = null;
	String mTable = null;

	@After
	public void dropTable() throws Exception {
		if (mDB != null) {
			mDB.createStatement().executeUpdate("DROP TABLE IF EXISTS " + mTable);
			mDB.close();
		}
	}

	/** Starts the MMS service of the shipped home: session type and port given, files under mFiles. */
	MMSMain start(String type, int port) throws Exception {
		mHome = new Home();
		mTable = "MMS_MSG_" + mHome.id;
		mHome.config("sms", "USE", "N").config("mms", "SOCKET_TIMEOUT", "5000").config("mms", "SEND_TABLE", mTable).config("mms", "FILE_PATH", mFiles.getRoot().getPath())
				.session("MMS", "PORT", String.valueOf(port));
		File session = new File(mHome.dir, "conf/session.xml");
		String xml = new String(Files.readAllBytes(session.toPath()), "UTF-8");
		Files.write(session.toPath(), xml.replaceFirst("(<service name=\"MMS\">\\s*<type name=\")LGU\"", "$1" + type + "\"").getBytes("UTF-8"));
		mHome.load();
		mDB = DriverManager.getConnection(ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS);
		MMSMain main = new MMSMain("test");
		new Thread(main).start();
		for (int i = 0; i < 60 && select("SELECT 1 FROM information_schema.TABLES WHERE TABLE_NAME = '" + mTable + "'").isEmpty(); i++) {
			Thread.sleep(500);
		}
		return main;
	}

	/** Winds the service down as the shutdown signal does. */
	static void stop(MMSMain main) throws Exception {
		main.setStatus(Statex.REQUEST_STOP);
		for (int i = 0; i < 60 && main.getStatus() != Statex.STOP; i++) {
			Thread.sleep(500);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void relay(final Runnable sim) {
		Thread t = new Thread(sim);
		t.setDaemon(true);
		t.start();
	}

	String file(String name, byte[] data) throws Exception {
		Files.write(mFiles.newFile(name).toPath(), data);
		return name;
	}

	/** Inserts a row due now; paths are FILE_PATH1.. and FILE_CNT counts them. */
	void insert(String subject, String phone, String msg, String... paths) throws Exception {
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (int i = 0; i < paths.length; i++) {
			cols.append(", FILE_PATH").append(i + 1);
			vals.append(", '").append(paths[i]).append("'");
		}
		mDB.createStatement().executeUpdate("INSERT INTO " + mTable + " (SUBJECT, PHONE, CALLBACK, REQDATE, MSG, FILE_CNT" + cols
				+ ") VALUES ('" + subject + "', '" + phone + "', '0212345678', DATE_FORMAT(NOW() - INTERVAL 1 SECOND,'%Y%m%d%H%i%s'), '" + msg
				+ "', " + paths.length + vals + ")");
	}

	/** The rows of the table, "SUBJECT STATUS FILE_CNT_REAL RSLT REPORTDATE TELCOINFO", once none is left before its report. */
	List<String> results(int count) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 120; i++) {
			Thread.sleep(500);
			rows = select("SELECT SUBJECT, STATUS, FILE_CNT_REAL, RSLT, REPORTDATE, TELCOINFO FROM " + mTable + " WHERE STATUS = '2' ORDER BY MSGKEY");
			if (rows.size() == count) {
				break;
			}
		}
		return rows;
	}

	List<String> select(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (ResultSet rs = mDB.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
