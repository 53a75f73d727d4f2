package priralio.mms.sim;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import priralio.mms.main.MMSMain;
import priralio.test.Home;
import priralio.test.ServiceSupport;

/**
 * What the MMS service tests share: a home of their own with a table of its own, attachment
 * files, the service started.
 */
public abstract class MMSServiceSupport extends ServiceSupport {
	@Rule
	public TemporaryFolder mFiles = new TemporaryFolder();

	String mTable = null;

	/** Starts the MMS service of the shipped home: session type and port given, files under mFiles. */
	MMSMain start(String type, int port) throws Exception {
		mHome = new Home();
		mTable = "MMS_MSG_" + mHome.id;
		mHome.config("sms", "USE", "N").config("mms", "SOCKET_TIMEOUT", "5000").config("mms", "SEND_TABLE", mTable).config("mms", "FILE_PATH", mFiles.getRoot().getPath())
				.session("MMS", "PORT", String.valueOf(port));
		File session = new File(mHome.dir, "conf/session.xml");
		String xml = new String(Files.readAllBytes(session.toPath()), "UTF-8");
		Files.write(session.toPath(), xml.replaceFirst("(<service name=\"MMS\">\\s*<type name=\")LGU\"", "$1" + type + "\"").getBytes("UTF-8"));
		configure(mHome);
		load();
		MMSMain main = new MMSMain("test");
		new Thread(main).start();
		waitTable(mTable);
		return main;
	}

	/** A test's own settings, made in the home before it is loaded. */
	void configure(Home home) throws Exception {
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
		return select("SELECT SUBJECT, STATUS, FILE_CNT_REAL, RSLT, REPORTDATE, TELCOINFO FROM " + mTable + " WHERE STATUS = '2' ORDER BY MSGKEY", count);
	}
}
