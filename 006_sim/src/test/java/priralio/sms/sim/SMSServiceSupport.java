package priralio.sms.sim;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;

import priralio.sms.main.SMSMain;
import priralio.test.Home;

import bririvio.template.Statex;

/**
 * What the SMS service tests share: a home of their own, its tables, the service started and stopped.
 */
public abstract class SMSServiceSupport {
	Home mHome = null;
	Connection mDB = null;

	@After
	public void dropTables() throws Exception {
		if (mDB == null) {
			return;
		}
		for (String name : select("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME LIKE '%" + mHome.id + "%'")) {
			mDB.createStatement().executeUpdate("DROP TABLE " + name);
		}
		mDB.close();
	}

	/** A copy of the shipped home: SMS only, its session at the given port, tables of its own. */
	static Home home(int port) throws Exception {
		Home home = new Home();
		return home.config("sms", "SEND_TABLE", "SC_TRAN_" + home.id).config("sms", "LOG_TABLE", "SC_LOG_" + home.id)
				.config("mms", "USE", "N").session("SMS", "PORT", String.valueOf(port));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Inserts a row due now, once the service has made the table. */
	void insert(String table, String phone, String msg) throws Exception {
		for (int i = 0; i < 60 && select("SELECT 1 FROM information_schema.TABLES WHERE TABLE_NAME = '" + table + "'").isEmpty(); i++) {
			Thread.sleep(500);
		}
		mDB.createStatement().executeUpdate("INSERT INTO " + table + " (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG)"
				+ " VALUES (DATE_FORMAT(NOW() - INTERVAL 1 SECOND,'%Y%m%d%H%i%s'), '" + phone + "', '0212345678', '" + msg + "')");
	}

	/** Each row as its columns joined by spaces. */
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
		} catch (java.sql.SQLException e) {
			// the table isn't there yet
		}
		return rows;
	}

	static SMSMain start() {
		SMSMain main = new SMSMain("test");
		new Thread(main).start();
		return main;
	}

	/** Winds the service down as the shutdown signal does. */
	static void stop(SMSMain main) throws Exception {
		main.setStatus(Statex.REQUEST_STOP);
		for (int i = 0; i < 60 && main.getStatus() != Statex.STOP; i++) {
			Thread.sleep(500);
		}
	}
}
