package priralio.sms.sim;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;

import priralio.sms.main.SMSMain;
import priralio.test.Home;
import stubs.lgusms.LGUSMSSecureRelay;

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

	/**
	 * Secure mode (ENCRYPT_PROTOCOL 1) against the stand-in relay, started here: a new key pair
	 * whose private half becomes the session's conf/sms/pem/sms01.pem and whose public half the
	 * stand-in holds.
	 */
	static LGUSMSSecureRelay secureRelay(Home home) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		File pem = new File(home.dir, "conf/sms/pem/sms01.pem");
		pem.getParentFile().mkdirs();
		Files.write(pem.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n").getBytes());
		LGUSMSSecureRelay relay = new LGUSMSSecureRelay(0, Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()), "sms01", "sms01pw");
		relay.start();
		home.config("sms", "ENCRYPT_PROTOCOL", "1").session("SMS", "PORT", String.valueOf(relay.getPort()));
		return relay;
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
